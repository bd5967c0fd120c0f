/*
 * Adapts the view model's retry call into a plain () -> Unit value for callers that expect one.
 */
package pe.velveno.paymentagent.ui.screens.subscription

/** Bound reference to [SubscriptionResultViewModel.retry]. */
internal class SubscriptionResultScreenSubscriptionResultScreenClosure2x1x1(
    private val viewModel: SubscriptionResultViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}

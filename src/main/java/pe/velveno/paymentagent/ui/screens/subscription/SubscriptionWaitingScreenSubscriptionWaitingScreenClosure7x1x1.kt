/*
 * Click callback that only forwards to retry on the waiting view model.
 */
package pe.velveno.paymentagent.ui.screens.subscription

internal class SubscriptionWaitingScreenSubscriptionWaitingScreenClosure7x1x1(
    private val viewModel: SubscriptionWaitingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}

/*
 * Adapts the view model's retry action to a plain no-argument callback, forwarding each call
 * unchanged.
 */
package pe.velveno.paymentagent.ui.screens.subscription

internal class SubscriptionPayScreenSubscriptionPayScreenClosure3x1x1(
    private val viewModel: SubscriptionPayViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}

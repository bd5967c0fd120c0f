/*
 * Click callback that only forwards to showHelp on the waiting view model.
 */
package pe.velveno.paymentagent.ui.screens.subscription

internal class SubscriptionWaitingScreenSubscriptionWaitingScreenClosure7x1x6(
    private val viewModel: SubscriptionWaitingViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.showHelp()
    }
}

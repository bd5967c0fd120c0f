package pe.velveno.paymentagent.ui.screens.subscription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls the upgrade request every 5 seconds while the scope is active.
internal class SubscriptionWaitingScreenSubscriptionWaitingScreenClosure2x1(
    private val viewModel: SubscriptionWaitingViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The first poll runs immediately, and cancelling the scope ends the loop even mid-delay.
        while (scope.isActive) {
            viewModel.poll()
            delay(5_000L)
        }
    }
}

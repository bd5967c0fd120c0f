/*
 * Calls tick on the waiting view model about once a second until the given scope is cancelled; the
 * first tick runs at once, before any delay.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class SubscriptionWaitingScreenSubscriptionWaitingScreenClosure3x1(
    private val viewModel: SubscriptionWaitingViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            viewModel.tick()
            delay(1_000)
        }
    }
}

/*
 * Captures only a HomeViewModel, so a subscription refresh can run later as a suspend function
 * yielding a Snapshot Result.
 */
package pe.velveno.paymentagent.ui.screens.home

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.repository.SubscriptionRepository

internal class HomeViewModelLoadSubscriptionDeferredClosure2x1(
    private val viewModel: HomeViewModel,
) : suspend (CoroutineScope) -> Result<SubscriptionRepository.Snapshot> {
    /**
     * Each call runs refresh again, since nothing is cached here.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<SubscriptionRepository.Snapshot> =
        viewModel.subscriptionRepository.refresh()
}

/*
 * Wraps the subscription repository refresh as the first async block in
 * SubscriptionViewModel.load, ignoring its scope; the returned Result carries any failure.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import kotlinx.coroutines.CoroutineScope

import pe.velveno.paymentagent.data.repository.SubscriptionRepository

internal class SubscriptionViewModelLoadSubscriptionDeferredClosure2x1(
    private val viewModel: SubscriptionViewModel,
) : suspend (CoroutineScope) -> Result<SubscriptionRepository.Snapshot> {
    override suspend fun invoke(scope: CoroutineScope): Result<SubscriptionRepository.Snapshot> =
        viewModel.subscriptionRepository.refresh()
}

/*
 * Async block that load runs only when includeSecondary is true and the session profile is owner
 * or admin.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.repository.SubscriptionRepository

/**
 * Refreshes the subscription snapshot.
 */
internal class SpeakerHomeViewModelLoadSubscriptionDeferredClosure2x1(
    private val viewModel: SpeakerHomeViewModel
) : suspend (CoroutineScope) -> Result<SubscriptionRepository.Snapshot> {
    /**
     * A success feeds status and trial_ends_at to SubscriptionRules.bannerVariant; a failure keeps
     * the old banner and is not counted in hasErrors.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<SubscriptionRepository.Snapshot> =
        viewModel.subscriptionRepository.refresh()
}

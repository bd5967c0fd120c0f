/*
 * Async block that load always runs; it asks for at most RECENT_NOTIFICATIONS_LIMIT (10) recent
 * notifications.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/**
 * Fetches the most recent notifications.
 */
internal class SpeakerHomeViewModelLoadNotificationsDeferredClosure2x1(
    private val viewModel: SpeakerHomeViewModel
) : suspend (CoroutineScope) -> Result<List<NotificationRead>> {
    /**
     * A success replaces notifications (null becomes empty) and can set lastLoadedAt; a failure
     * keeps the last good list.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<List<NotificationRead>> =
        viewModel.feed.notifications(limit = RECENT_NOTIFICATIONS_LIMIT)
}

/*
 * Captures only a HomeViewModel, so a recent notifications fetch can run later as a suspend
 * function of a CoroutineScope.
 */
package pe.velveno.paymentagent.ui.screens.home

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class HomeViewModelLoadNotificationsDeferredClosure2x1(
    private val viewModel: HomeViewModel,
) : suspend (CoroutineScope) -> Result<List<NotificationRead>> {
    /**
     * Passes RECENT_NOTIFICATIONS_LIMIT as the sole argument and returns the repository's Result
     * as is.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<List<NotificationRead>> =
        viewModel.appContainer.notificationRepository.list(RECENT_NOTIFICATIONS_LIMIT)
}

/*
 * Fetches the first page of payments for a range and wallet filter, and returns the repository's
 * Result unchanged for the caller to handle.
 */
package pe.velveno.paymentagent.ui.screens.history

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.util.DateRange

// Loads the first page of payments for the given range.
internal class HistoryViewModelReloadRowsDeferredClosure2x1(
    private val viewModel: HistoryViewModel,
    private val range: DateRange,
    private val state: HistoryUiState
) : suspend (CoroutineScope) -> Result<List<NotificationRead>> {

    /**
     * Skip is zero here, which restarts paging; later pages skip by the current list size.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<List<NotificationRead>> =
        viewModel.appContainer.notificationRepository.list(
            limit = PAGE_SIZE,
            skip = 0,
            startDate = range.startDate,
            endDate = range.endDate,
            walletProviderCode = state.walletFilter
        )
}

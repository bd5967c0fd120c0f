package pe.velveno.paymentagent.ui.screens.history

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// Fetches the next page of payments and appends it to the current list.
internal class HistoryViewModelLoadMoreClosure2(
    private val state: HistoryUiState,
    private val viewModel: HistoryViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The range is rebuilt from the filter when the page loads, so it matches the query that
        // produced the rows already shown.
        val range = state.currentRange()
        // The count of loaded rows is the offset, so each page starts after the last row held.
        val result = viewModel.appContainer.notificationRepository.list(
            limit = PAGE_SIZE,
            skip = state.notifications.size,
            startDate = range.startDate,
            endDate = range.endDate,
            walletProviderCode = state.walletFilter
        )
        // Merges into the latest state rather than the captured snapshot.
        viewModel._uiState.update { current ->
            val rows = result.getOrNull().orEmpty()
            current.copy(
                isLoadingMore = false,
                notifications = current.notifications + rows,
                // A failed page stays pending; it is retried when the list end is reached again.
                hasMore = if (result.isFailure) current.hasMore else rows.size == PAGE_SIZE,
                errorMessage = if (result.isFailure) {
                    "No se pudieron cargar más pagos. Inténtalo de nuevo."
                } else {
                    // A successful page keeps any earlier error message instead of clearing it.
                    current.errorMessage
                }
            )
        }
    }
}

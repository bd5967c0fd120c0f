/*
 * Fetches per-day payment totals for a range, time zone and wallet filter, and passes on the
 * repository's Result unchanged.
 */
package pe.velveno.paymentagent.ui.screens.history

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.NotificationDailyTotal
import pe.velveno.paymentagent.util.DateRange

// Loads daily totals; an open-ended range yields no totals.
internal class HistoryViewModelReloadTotalsDeferredClosure2x1(
    private val range: DateRange,
    private val viewModel: HistoryViewModel,
    private val zoneId: String?,
    private val state: HistoryUiState
) : suspend (CoroutineScope) -> Result<List<NotificationDailyTotal>> {

    /**
     * Both bounds must be present, because the totals request needs a closed range.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<List<NotificationDailyTotal>> =
        if (range.startDate != null && range.endDate != null) {
            // Callers must pass a non-null zoneId whenever both bounds are set, since it is
            // unwrapped with !!.
            viewModel.appContainer.notificationRepository.dailyTotals(
                startDate = range.startDate,
                endDate = range.endDate,
                timeZoneId = zoneId!!,
                walletProviderCode = state.walletFilter
            )
        } else {
            // This is a success with an empty list, so it looks the same as a range with no
            // payments.
            Result.success(emptyList())
        }
}

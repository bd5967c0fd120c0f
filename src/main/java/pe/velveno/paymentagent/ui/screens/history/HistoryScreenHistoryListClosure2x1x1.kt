/*
 * Emits the header row for one day and passes it that day's total and count from
 * uiState.dailyTotals. A day with no entry in dailyTotals gets null for both values.
 */
package pe.velveno.paymentagent.ui.screens.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HistoryScreenHistoryListClosure2x1x1(
    private val day: String,
    private val uiState: HistoryUiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        DayHeader(
            day,
            uiState.dailyTotals[day]?.total,
            uiState.dailyTotals[day]?.count,
        )
    }
}

/*
 * Renders one day's header in a lazy list and looks up that day's subtotal in
 * uiState.daySubtotals, using the day string as the key.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// LazyListScope.item { DayHeader(day, uiState.daySubtotals[day]) }. Captura (day, uiState).
internal class DayHeaderItem(
    private val day: String,
    private val uiState: OrgHistoryUiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        DayHeader(
            day = day,
            subtotal = uiState.daySubtotals[day],
        )
    }
}

package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

// LazyListScope.item { DayHeader(day, uiState.daySubtotals[day]) }. Captura (day, uiState).
internal class DayHeaderItem(
    private val day: String,
    private val uiState: OrgHistoryUiState,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val currentComposer = p2
        val key = p3
        if ((key and 0b0101_0001) == 0b0001_0000 && currentComposer.skipping) {
            currentComposer.skipToGroupEnd()
        } else {
            DayHeader(
                day = day,
                subtotal = uiState.daySubtotals[day],
                currentComposer,
                0,
            )
        }
    }
}

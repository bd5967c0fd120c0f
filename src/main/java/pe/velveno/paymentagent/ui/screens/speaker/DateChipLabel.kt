/*
 * Chooses the text shown on a date filter chip.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.util.formatDayHeader

// Captura (isCustom, selected, uiState, filter).
internal class DateChipLabel(
    private val isCustom: Boolean,
    private val selected: Boolean,
    private val uiState: OrgHistoryUiState,
    private val filter: OrgHistoryDateFilter,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only a custom chip that is also selected shows a day; every other chip shows
        // filter.label.
        val text =
            if (isCustom && selected) {
                // A null customDay passes through the safe calls to the elvis operator, so the
                // chip keeps showing the filter label.
                uiState.customDay?.toString()?.formatDayHeader() ?: filter.label
            } else {
                filter.label
            }
        Text(text = text)
    }
}

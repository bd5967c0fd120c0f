/*
 * Draws one date filter chip for each list index, working out the custom and selected flags from
 * the item and uiState, then passing the click and the label to DateChipClick and DateChipLabel.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class DateItemContent(
    private val items: List<Any?>,
    private val uiState: OrgHistoryUiState,
    private val onPickDate: () -> Unit,
    private val onDateSelected: (OrgHistoryDateFilter) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless every item in the list is an OrgHistoryDateFilter.
        val filter = (items[index]) as OrgHistoryDateFilter
        val isCustom = filter == OrgHistoryDateFilter.CUSTOM_DAY
        val selected = uiState.dateFilter == filter
        // The handler is remembered on all its captured values, so a changed filter or callback
        // gets a new handler.
        val onClick = remember(isCustom, onPickDate, onDateSelected, filter) {
            DateChipClick(isCustom, onPickDate, onDateSelected, filter)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { DateChipLabel(isCustom, selected, uiState, filter)() },
            leadingIcon =
                if (isCustom) {
                    `ComposableSingletons$OrgHistoryScreenKt`.lambda_2
                } else {
                    null
                },
        )
    }
}

/*
 * Draws the date filter chip at a list index, selected when uiState.dateFilter equals that filter.
 * An ordinary chip reports its filter through onDateSelected. The CUSTOM_DAY chip only calls
 * onPickDate, and it is the only chip given a leading icon.
 */
package pe.velveno.paymentagent.ui.screens.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pe.velveno.paymentagent.util.formatDayHeader

class HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure33x4(
    private val items: List<HistoryDateFilter>,
    private val uiState: HistoryUiState,
    private val onPickDate: () -> Unit,
    private val onDateSelected: (HistoryDateFilter) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val filter = items[index]
        val isCustom = filter == HistoryDateFilter.CUSTOM_DAY
        val selected = uiState.dateFilter == filter
        FilterChip(
            selected = selected,
            onClick = remember(
                isCustom,
                onPickDate,
                onDateSelected,
                filter,
            ) {
                {
                    // The custom-day chip opens the date picker instead of selecting directly
                    if (isCustom) {
                        // This chip never calls onDateSelected, so selecting CUSTOM_DAY is up to
                        // whatever handles onPickDate.
                        onPickDate()
                    } else {
                        onDateSelected(
                            filter,
                        )
                    }
                }
            },
            label = {
                Text(
                    if (isCustom && selected && uiState.customDay != null) {
                        // The formatted day replaces the label only when the custom chip is
                        // selected and customDay is set. For example, CUSTOM_DAY selected with
                        // customDay null still shows filter.label.
                        formatDayHeader(
                            uiState.customDay.toString(),
                        )
                    } else {
                        filter.label
                    },
                )
            },
            leadingIcon = if (isCustom) {
                ComposableSingletons.HistoryScreenKt.lambda_2
            } else {
                // Other chips pass null, so they get no icon slot.
                null
            },
        )
    }
}

package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda

internal class DateItemContent(
    private val items: List<Any?>,
    private val uiState: OrgHistoryUiState,
    private val onPickDate: () -> Unit,
    private val onDateSelected: (OrgHistoryDateFilter) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val `$this$items` = p1
        val it = p2
        var `$dirty` = p4
        val currentComposer = p3
        sourceInformation(currentComposer, "C152@7074L22:LazyDsl.kt#428nma")
        if ((p4 and 0x6) == 0) {
            `$dirty` = `$dirty` or (if (currentComposer.changed(`$this$items`)) 0x4 else 0x2)
        }
        if ((p4 and 0x30) == 0) {
            `$dirty` = `$dirty` or (if (currentComposer.changed(it)) 0x20 else 0x10)
        }
        if ((`$dirty` and 0x93) == 0x92 && currentComposer.skipping) {
            currentComposer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            val filter = (items[it]) as OrgHistoryDateFilter
            currentComposer.startReplaceGroup(442225640)
            val isCustom = filter == OrgHistoryDateFilter.CUSTOM_DAY
            val selected = uiState.dateFilter == filter
            currentComposer.startReplaceGroup(-124276573)
            val changed = currentComposer.changed(isCustom) or currentComposer.changed(onPickDate) or
                currentComposer.changed(onDateSelected) or currentComposer.changed(filter)
            var onClick = currentComposer.rememberedValue()
            if (changed || onClick == Composer.Empty) {
                onClick = DateChipClick(isCustom, onPickDate, onDateSelected, filter)
                currentComposer.updateRememberedValue(onClick)
            }
            currentComposer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            FilterChip(
                selected = selected,
                onClick = onClick as () -> Unit,
                label =
                    rememberComposableLambda(
                        -1383103337,
                        true,
                        DateChipLabel(isCustom, selected, uiState, filter),
                        currentComposer,
                        0x36,
                    ),
                modifier = null,
                enabled = false,
                leadingIcon =
                    if (isCustom) {
                        `ComposableSingletons$OrgHistoryScreenKt`.lambda_2
                    } else {
                        null
                    },
                trailingIcon = null,
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                interactionSource = null,
                currentComposer,
                0x180,
                0,
                0xFD8,
            )
            currentComposer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

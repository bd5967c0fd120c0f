package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.Composer
import pe.velveno.paymentagent.util.formatDayHeader

// Captura (isCustom, selected, uiState, filter).
internal class DateChipLabel(
    private val isCustom: Boolean,
    private val selected: Boolean,
    private val uiState: OrgHistoryUiState,
    private val filter: OrgHistoryDateFilter,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        val currentComposer = p1
        val key = p2
        if ((key and 0xB) == 0x2 && currentComposer.skipping) {
            currentComposer.skipToGroupEnd()
        } else {
            val text =
                if (isCustom && selected) {
                    uiState.customDay?.toString()?.formatDayHeader() ?: filter.label
                } else {
                    filter.label
                }
            Text__4IGK_g(
                text = text,
                modifier = null,
                color = 0L,
                fontSize = 0L,
                fontStyle = null,
                fontWeight = null,
                fontFamily = null,
                letterSpacing = 0L,
                textDecoration = null,
                textAlign = null,
                lineHeight = 0L,
                overflow = 0,
                softWrap = false,
                maxLines = 0,
                minLines = 0,
                onTextLayout = null,
                style = null,
                currentComposer,
                0,
                0,
                0x1FFFE,
            )
        }
    }
}

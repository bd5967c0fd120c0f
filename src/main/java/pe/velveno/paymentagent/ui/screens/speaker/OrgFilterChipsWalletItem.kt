package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composer

// Captura (uiState, onWalletSelected). Chip "todas las billeteras" (filtro nulo).
internal class OrgFilterChipsWalletItem(
    private val uiState: OrgHistoryUiState,
    private val onWalletSelected: (String?) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val currentComposer = p2
        val key = p3
        if ((key and 0b0101_0001) == 0b0001_0000 && currentComposer.skipping) {
            currentComposer.skipToGroupEnd()
        } else {
            val selected = uiState.walletFilter == null
            currentComposer.startReplaceGroup(-124309757)
            val changed = currentComposer.changed(onWalletSelected)
            var onClick = currentComposer.rememberedValue()
            if (changed || onClick == Composer.Empty) {
                onClick = {
                    onWalletSelected(null)
                }
                currentComposer.updateRememberedValue(onClick)
            }
            currentComposer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            FilterChip(
                selected = selected,
                onClick = onClick as () -> Unit,
                label = `ComposableSingletons$OrgHistoryScreenKt`.lambda_1,
                modifier = null,
                enabled = false,
                leadingIcon = null,
                trailingIcon = null,
                shape = null,
                colors = null,
                elevation = null,
                border = null,
                interactionSource = null,
                currentComposer,
                0x180,
                0,
                0xFF8,
            )
        }
    }
}

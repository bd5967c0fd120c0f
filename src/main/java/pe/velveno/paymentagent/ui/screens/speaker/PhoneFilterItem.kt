package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer

// Captura (uiState, onPhoneSelected).
internal class PhoneFilterItem(
    private val uiState: OrgHistoryUiState,
    private val onPhoneSelected: (String?) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        val currentComposer = p2
        val key = p3
        if ((key and 0b0101_0001) == 0b0001_0000 && currentComposer.skipping) {
            currentComposer.skipToGroupEnd()
        } else {
            PhoneFilterMenu(
                uiState = uiState,
                onPhoneSelected = onPhoneSelected,
                currentComposer,
                0x8,
            )
        }
    }
}

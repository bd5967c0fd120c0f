/*
 * Lazy-list item that passes the whole uiState and the phone selection callback to PhoneFilterMenu
 * and adds nothing of its own; the scope argument is unused.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Captura (uiState, onPhoneSelected).
internal class PhoneFilterItem(
    private val uiState: OrgHistoryUiState,
    private val onPhoneSelected: (String?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PhoneFilterMenu(
            uiState = uiState,
            onPhoneSelected = onPhoneSelected,
        )
    }
}

/*
 * Draws the chip that clears the wallet filter: it shows as selected while uiState.walletFilter is
 * null, and a click passes null to onWalletSelected.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Captura (uiState, onWalletSelected). Chip "todas las billeteras" (filtro nulo).
internal class OrgFilterChipsWalletItem(
    private val uiState: OrgHistoryUiState,
    private val onWalletSelected: (String?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val selected = uiState.walletFilter == null
        // The click lambda is remembered for each onWalletSelected, so the chip keeps the same
        // handler across recompositions until that callback changes.
        val onClick = remember(onWalletSelected) {
            {
                onWalletSelected(null)
            }
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = `ComposableSingletons$OrgHistoryScreenKt`.lambda_1,
        )
    }
}

/*
 * Draws one wallet chip for each list index and marks it selected when its code equals
 * uiState.walletFilter.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Contenido de cada chip de billetera dentro de items(...).
internal class WalletItemContent(
    private val items: List<Any?>,
    private val uiState: OrgHistoryUiState,
    private val onWalletSelected: (String?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws unless every item in the list is an OrgWalletChip.
        val wallet = (items[index]) as OrgWalletChip
        val selected = uiState.walletFilter == wallet.code
        // The handler is remembered for each callback and wallet, so a changed wallet gets a new
        // handler carrying its code.
        val onClick = remember(onWalletSelected, wallet) {
            WalletChipClick(onWalletSelected, wallet)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { WalletChipLabel(wallet)() },
        )
    }
}

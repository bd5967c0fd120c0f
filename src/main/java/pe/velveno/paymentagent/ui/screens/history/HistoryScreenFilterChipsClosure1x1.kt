/*
 * Renders the leading "Todas" chip of the wallet filter row. It shows as selected while
 * uiState.walletFilter is null, and clicking it reports null through onWalletSelected.
 */
package pe.velveno.paymentagent.ui.screens.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class HistoryScreenFilterChipsClosure1x1(
    private val uiState: HistoryUiState,
    private val onWalletSelected: (String?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        FilterChip(
            selected = uiState.walletFilter == null,
            onClick = remember(onWalletSelected) {
                {
                    // Null means no wallet filter, which matches the selected check above.
                    onWalletSelected(null)
                }
            },
            label = {
                Text("Todas")
            },
        )
    }
}

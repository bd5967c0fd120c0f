/*
 * Draws the wallet chip at a list index. The chip is selected when uiState.walletFilter equals its
 * code, and clicking it reports that code through onWalletSelected.
 */
package pe.velveno.paymentagent.ui.screens.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure29x4(
    private val items: List<WalletChip>,
    private val uiState: HistoryUiState,
    private val onWalletSelected: (String?) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index comes from the lazy list and must lie within items, or this lookup throws.
        val chip = items[index]
        FilterChip(
            selected = uiState.walletFilter == chip.code,
            onClick = remember(
                onWalletSelected,
                chip,
            ) {
                {
                    // remember is also keyed on chip, so a different chip at this index gets a
                    // fresh lambda that carries its own code.
                    onWalletSelected(chip.code)
                }
            },
            label = {
                Text(
                    chip.label,
                )
            },
        )
    }
}

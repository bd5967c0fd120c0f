/*
 * Composable label for a wallet chip that shows the wallet's label text unchanged.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Captura (wallet).
internal class WalletChipLabel(private val wallet: OrgWalletChip) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text = wallet.label)
    }
}

/*
 * Click handler for a wallet chip that selects that wallet's code.
 */
package pe.velveno.paymentagent.ui.screens.speaker

internal class WalletChipClick(
    private val onWalletSelected: (String?) -> Unit,
    private val wallet: OrgWalletChip,
) : () -> Unit {
    override fun invoke() {
        onWalletSelected(wallet.code)
    }
}

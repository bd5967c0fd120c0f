/*
 * Pairs a wallet code with the label shown for it.
 */
package pe.velveno.paymentagent.ui.screens.history

data class WalletChip(
    val code: String,
    val label: String
)

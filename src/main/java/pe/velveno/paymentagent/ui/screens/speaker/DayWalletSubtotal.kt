package pe.velveno.paymentagent.ui.screens.speaker

/** Subtotal of a day for one wallet: summed amount and entry count. */
data class DayWalletSubtotal(
    val walletLabel: String,
    val amount: Double,
    val count: Int,
)

package pe.velveno.paymentagent.ui.screens.speaker

/** Chip de billetera: `label` = nombre humano para MOSTRAR (nunca el `code` crudo). */
data class OrgWalletChip(val code: String, val label: String)

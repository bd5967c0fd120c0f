package pe.velveno.paymentagent.ui.screens.speaker

/** Chip de celular: `id` del dispositivo (filtro) y `label` para MOSTRAR. */
data class OrgPhoneChip(val id: String, val label: String)

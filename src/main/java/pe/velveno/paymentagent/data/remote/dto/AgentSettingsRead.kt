package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/** Ajustes del ticket de la organización (par del [AgentConfigRead] de un dispositivo). */
@Serializable
data class AgentSettingsRead(
    val ticket_header: String? = null,
    val ticket_footer: String? = null,
    val paper_width: Int = 80,
)

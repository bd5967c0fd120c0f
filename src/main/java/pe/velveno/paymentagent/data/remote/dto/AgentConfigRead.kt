/*
 * Decoded agent settings; only ticket_header is required, and absent fields take their declared
 * defaults.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AgentConfigRead(
    val ticket_header: String,
    val ticket_footer: String? = null,
    val paper_width: Int = 80,
    val enabled: Boolean = true,
)

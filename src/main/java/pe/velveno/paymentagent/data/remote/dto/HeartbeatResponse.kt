package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Heartbeat response.
 * "received" defaults to true when the field is absent.
 */
@Serializable
data class HeartbeatResponse(
    val received: Boolean = true
)

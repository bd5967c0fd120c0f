package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Heartbeat payload:
 *   { "connection_status", "battery_level", "network_type", "app_version", "listener_connected" }
 *
 * Only connection_status is required; the other fields are omitted when null.
 */
@Serializable
data class HeartbeatRequest(
    val connection_status: String,
    val battery_level: Int? = null,
    val network_type: String? = null,
    val app_version: String? = null,
    val listener_connected: Boolean? = null
)

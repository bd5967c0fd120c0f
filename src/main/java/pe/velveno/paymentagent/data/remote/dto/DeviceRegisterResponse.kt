/*
 * Serializable holder of three required strings, whose property names are used as the JSON keys
 * exactly as written.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterResponse(
    val id: String,
    val label: String,
    val device_token: String,
)

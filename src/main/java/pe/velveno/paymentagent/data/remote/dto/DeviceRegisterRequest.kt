/*
 * Device details sent at registration; all four fields are nullable, and none has a default.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterRequest(
    val device_name: String?,
    val app_version: String?,
    val os_version: String?,
    val device_fingerprint: String?,
)

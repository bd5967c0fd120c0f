/*
 * Carries platform settings; only app_name rejects a JSON null value.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlatformSettingsRead(
    val app_name: String,
    val slogan: String?,
    val logo_url: String?,
    val panel_web_url: String?
)

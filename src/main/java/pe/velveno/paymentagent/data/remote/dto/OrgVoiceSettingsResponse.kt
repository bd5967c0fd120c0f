/*
 * Serializable enabled flag with optional voice id and volume.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when voice_id or volume is absent.
 */
@Serializable
data class OrgVoiceSettingsResponse(
    val enabled: Boolean,
    val voice_id: String? = null,
    val volume: String? = null,
)

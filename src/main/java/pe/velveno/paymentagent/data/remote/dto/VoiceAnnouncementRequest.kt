/*
 * Serializable request body pairing a payment amount with a payer name and an event type.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class VoiceAnnouncementRequest(
    val amount: Double,
    val payer_name: String,
    val event_type: String,
)

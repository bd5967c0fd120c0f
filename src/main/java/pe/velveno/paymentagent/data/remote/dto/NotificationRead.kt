/*
 * Carries one captured notification record, with amount, payer and match status, as decoded by
 * kotlinx.serialization; snake_case property names serve directly as serialized keys, and
 * timestamps stay unparsed strings.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The last four properties default to null, so their keys may be absent from the input.
 */
@Serializable
data class NotificationRead(
    val id: Long,
    val organization_id: String,
    val device_id: String,
    val device_wallet_account_id: String,
    val amount: Double,
    val payer_name: String,
    val raw_title: String,
    val raw_text: String,
    val captured_at: String,
    val received_at: String,
    val match_status: String,
    val pending_payment_id: String?,
    val match_similarity_score: Double?,
    val created_at: String,
    val wallet_provider_code: String? = null,
    val wallet_provider_display_name: String? = null,
    val wallet_provider_color: String? = null,
    val device_label: String? = null,
)

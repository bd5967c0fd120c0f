/*
 * Serializable payload of wallet account, amount, payer and raw notification text.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names, snake_case as written, become the serialized keys.
 */
@Serializable
data class NotificationIngestRequest(
    val device_wallet_account_id: String,
    val amount: Double,
    val payer_name: String,
    val raw_title: String,
    val raw_text: String,
    val captured_at: String,
)

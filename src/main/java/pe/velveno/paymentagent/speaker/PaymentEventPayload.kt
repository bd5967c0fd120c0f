package pe.velveno.paymentagent.speaker

import kotlinx.serialization.Serializable

/**
 * `payload` de los eventos `payment_notification.received`/`.matched` del websocket de la
 * organización; [OrgEventMapper] lo adapta a `NotificationRead`. Lo opcional puede no venir.
 */
@Serializable
data class PaymentEventPayload(
    val notification_id: Long,
    val amount: Double,
    val payer_name: String,
    val device_id: String? = null,
    val device_wallet_account_id: String? = null,
    val captured_at: String? = null,
    val match_status: String? = null,
    val pending_payment_id: String? = null,
    val wallet_provider_code: String? = null,
    val wallet_provider_display_name: String? = null,
    val wallet_provider_color: String? = null,
    val device_label: String? = null,
)

package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/** Solicitud manual de pago de la suscripción: pending | matched | cancelled | expired. */
@Serializable
data class SubscriptionUpgradeRequestRead(
    val id: String,
    val status: String,
    /** Monto exacto a pagar, con céntimos. */
    val amount: Double? = null,
    val expires_at: String? = null,
    val matched_at: String? = null,
    val payment_qr_url: String? = null,
)

package pe.velveno.paymentagent.speaker

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/**
 * Parsing puro (sin Android) de los frames del canal de organización.
 *
 * El WS trae un envelope (OrgEventEnvelope) cuyo `payload` depende de `event_type`.
 * Este mapper no recibe `matchStatus` como argumento de decisión — solo lo deriva para el
 * `NotificationRead` resultante (`matched` vs `unmatched` según el `event_type`).
 */
object OrgEventMapper {
    const val FRAME_TYPE_WEBHOOK_EVENT: String = "webhook_event"
    /**
     * Event types are matched exactly and case-sensitively. A received event keeps the payload's
     * non-blank match_status, else "unmatched"; a matched event is always "matched".
     */
    const val EVENT_RECEIVED: String = "payment_notification.received"
    const val EVENT_MATCHED: String = "payment_notification.matched"

    /**
     * Unknown keys are ignored so extra server fields don't reject the whole frame.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * Parsea el frame completo. Devuelve null si no es un envelope JSON válido o si `type`
     * no es "webhook_event".
     */
    fun parse(text: String): OrgEventEnvelope? {
        // Malformed JSON or a missing required envelope field returns null instead of throwing.
        val envelope = runCatching { json.decodeFromString<OrgEventEnvelope>(text) }.getOrNull() ?: return null
        // A well-formed envelope of any other frame type is also dropped.
        return envelope.takeIf { it.type == FRAME_TYPE_WEBHOOK_EVENT }
    }

    /**
     * true si el evento es uno de los dos `payment_notification.*` que comparten el shape
     * `PaymentEventPayload` (received = unmatched, matched = ya matcheado).
     */
    fun isPaymentEvent(eventType: String): Boolean =
        eventType == EVENT_RECEIVED || eventType == EVENT_MATCHED

    /**
     * Decodifica el `payload` del envelope según su `event_type`. Devuelve null si NO es un
     * `payment_notification.received`/`.matched` o si el payload no decodifica
     * al shape esperado.
     */
    fun payload(envelope: OrgEventEnvelope): PaymentEventPayload? {
        // Checked first, so other event types never reach the payload decoder.
        if (!isPaymentEvent(envelope.event_type)) return null
        // A payload shape mismatch also yields null, which the caller cannot tell apart from a
        // non-payment event.
        return runCatching { json.decodeFromJsonElement<PaymentEventPayload>(envelope.payload) }.getOrNull()
    }

    /**
     * Status para devolver al inbox local según el evento.
     */
    fun matchStatusFor(eventType: String, payloadStatus: String?): String =
        if (eventType == EVENT_MATCHED) "matched" else payloadStatus?.takeIf { it.isNotBlank() } ?: "unmatched"

    /**
     * Adapta el payload del WS al shape `NotificationRead` que la app usa para el inbox local.
     * Campos que el WS no trae quedan vacíos/null. `created_at` del envelope se usa como
     * fallback cuando no viene `captured_at`.
     */
    fun toNotificationRead(envelope: OrgEventEnvelope, payload: PaymentEventPayload): NotificationRead = NotificationRead(
        id = payload.notification_id,
        organization_id = envelope.organization_id,
        device_id = payload.device_id ?: "",
        device_wallet_account_id = payload.device_wallet_account_id ?: "",
        amount = payload.amount,
        payer_name = payload.payer_name,
        raw_title = "",
        raw_text = "",
        captured_at = payload.captured_at?.takeIf { it.isNotBlank() } ?: envelope.created_at,
        created_at = envelope.created_at,
        match_status = matchStatusFor(envelope.event_type, payload.match_status),
        pending_payment_id = payload.pending_payment_id,
        match_similarity_score = null,
        received_at = envelope.created_at,
        wallet_provider_code = payload.wallet_provider_code,
        wallet_provider_display_name = payload.wallet_provider_display_name,
        wallet_provider_color = payload.wallet_provider_color,
        device_label = payload.device_label,
    )
}

package pe.velveno.paymentagent.data.local

/**
 * How THIS phone operates:
 *
 * - CAPTURE: reads its own payment notifications.
 * - SPEAKER: the speaker side of the organization setup.
 */
enum class PhoneMode {
    CAPTURE,
    SPEAKER;
}

package pe.velveno.paymentagent.audio

/** Origen del audio de un anuncio de pago, sintetizado por el servidor. */
interface VoiceAnnouncementSource {
    /**
     * eventType picks the announcement, e.g. "payment_notification.received" or
     * "payment_notification.matched".
     */
    suspend fun fetchDetailed(amount: Double, payerName: String?, eventType: String?): VoiceFetchResult
}

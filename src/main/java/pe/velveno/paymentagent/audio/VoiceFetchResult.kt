package pe.velveno.paymentagent.audio

/** Resultado de pedir el audio de un anuncio. */
sealed interface VoiceFetchResult {
    /**
     * A plain class, so two results with equal bytes are still different objects.
     */
    class Audio(val bytes: ByteArray) : VoiceFetchResult

    /** La organización tiene la voz desactivada (204). */
    data object DisabledForOrganization : VoiceFetchResult

    /** Límite de anuncios de la organización (429). */
    data object RateLimited : VoiceFetchResult

    /**
     * Anything else that stopped the audio from being fetched.
     */
    data object Failed : VoiceFetchResult
}

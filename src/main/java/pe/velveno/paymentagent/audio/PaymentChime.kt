package pe.velveno.paymentagent.audio

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.delay

/**
 * Timbre corto que suena antes del anuncio de un pago: uno para el pago recibido y otro, doble,
 * para el pago conciliado. [play] vuelve cuando el timbre terminó, para que la voz siga después.
 */
object PaymentChime {
    /**
     * Both the tone and the wait use this length, so the chime and the pause that follows it stay
     * the same length.
     */
    private const val DURATION_MS = 300

    suspend fun play(matched: Boolean) {
        // BEEP2 is the double chime for a reconciled payment. ACK is the single one for a received
        // payment.
        val tone = if (matched) ToneGenerator.TONE_PROP_BEEP2 else ToneGenerator.TONE_PROP_ACK
        // Sin generador de tonos (audio ocupado) no hay timbre; el anuncio sigue igual.
        val generator = runCatching {
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
        }.getOrNull() ?: return
        try {
            generator.startTone(tone, DURATION_MS)
            // startTone returns right away. Waiting out the tone keeps the voice from starting on
            // top of it.
            delay(DURATION_MS.toLong())
        } finally {
            // This runs on cancellation too, so the generator is never left holding the audio
            // stream.
            generator.release()
        }
    }
}

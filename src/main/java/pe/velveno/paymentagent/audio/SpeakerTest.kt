package pe.velveno.paymentagent.audio

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException

/**
 * "Probar el altavoz": suena el timbre y luego un anuncio de prueba sintetizado por el servidor.
 * El timbre suena siempre; si la voz no llega, el [Outcome] dice por qué.
 */
object SpeakerTest {
    private const val TAG = "SpeakerTest"
    /**
     * A fixed sample, so the test asks for the same announcement every time.
     */
    private const val SAMPLE_AMOUNT = 1.0
    private const val SAMPLE_PAYER = "Prueba"

    suspend fun play(context: Context, source: VoiceAnnouncementSource): Outcome {
        // The chime plays before the fetch, so it sounds even when the server gives no voice.
        PaymentChime.play(matched = false)
        return when (val result = source.fetchDetailed(SAMPLE_AMOUNT, SAMPLE_PAYER, "payment_notification.received")) {
            is VoiceFetchResult.Audio -> try {
                VoiceAnnouncementPlayer.play(context, result.bytes)
                Outcome.Played
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen is not reported as a failed
                // test.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Test announcement playback failed", e)
                Outcome.Failed
            }
            // Rate limit and disabled voice are told apart from Failed, so the screen can say why
            // only the chime played.
            VoiceFetchResult.RateLimited -> Outcome.ChimeOnlyRateLimited
            VoiceFetchResult.DisabledForOrganization -> Outcome.ChimeOnlyOrgDisabled
            VoiceFetchResult.Failed -> Outcome.Failed
        }
    }

    sealed interface Outcome {
        /** Sonaron el timbre y la voz. */
        object Played : Outcome

        /** Solo el timbre: la organización llegó a su límite de anuncios. */
        object ChimeOnlyRateLimited : Outcome

        /** Solo el timbre: la organización tiene la voz desactivada. */
        object ChimeOnlyOrgDisabled : Outcome

        /** No se pudo pedir o reproducir el anuncio de prueba. */
        object Failed : Outcome
    }
}

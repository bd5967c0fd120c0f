package pe.velveno.paymentagent.audio

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/**
 * Repite bajo demanda el anuncio de voz de un pago del listado, pidiendo el audio a [source].
 */
class VoicePlaybackController(private val source: VoiceAnnouncementSource) {

    /**
     * Only the controller writes this; the UI reads it through playingNotificationId.
     */
    private val _playingNotificationId = MutableStateFlow<Long?>(null)

    /** El id del pago cuyo anuncio está sonando, o `null` si no suena ninguno. */
    val playingNotificationId: StateFlow<Long?> = _playingNotificationId.asStateFlow()

    /** Pide el anuncio de [notification] y lo reproduce hasta el final. */
    suspend fun replay(context: Context, notification: NotificationRead): Outcome {
        // This is set before the fetch, so the row shows as playing while the audio downloads too.
        _playingNotificationId.value = notification.id
        try {
            // Pagos conciliados: anuncio de conciliado; los demás, el de recibido.
            val eventType = if (notification.match_status == "matched") {
                "payment_notification.matched"
            } else {
                "payment_notification.received"
            }
            // This returns only after playback ends, so the id stays set for the whole
            // announcement.
            return when (val result = source.fetchDetailed(notification.amount, notification.payer_name, eventType)) {
                is VoiceFetchResult.Audio -> {
                    VoiceAnnouncementPlayer.play(context, result.bytes)
                    Outcome.Playing
                }
                VoiceFetchResult.DisabledForOrganization -> Outcome.DisabledForOrganization
                // A rate limit is reported as a plain failure; only the disabled voice gets its
                // own outcome.
                VoiceFetchResult.RateLimited, VoiceFetchResult.Failed -> Outcome.Failed
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, not turned into Failed; the finally still clears the id.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Replay of #${notification.id} failed", e)
            return Outcome.Failed
        } finally {
            // compareAndSet leaves the id alone if another replay has already set its own, so this
            // call does not clear it.
            _playingNotificationId.compareAndSet(notification.id, null)
        }
    }

    sealed interface Outcome {
        /** El anuncio se reprodujo. */
        object Playing : Outcome

        /** La organización tiene la voz desactivada. */
        object DisabledForOrganization : Outcome

        /** No se pudo pedir o reproducir el audio. */
        object Failed : Outcome
    }

    private companion object {
        const val TAG = "VoicePlayback"
    }
}

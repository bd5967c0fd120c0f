package pe.velveno.paymentagent.core

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.audio.PaymentChime
import pe.velveno.paymentagent.audio.VoiceAnnouncementPlayer
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/**
 * Plays the sound and prints concurrently within the given scope. The announcement bytes are
 * fetched (only when speaking) while the speaking job plays the chime; the announcement follows
 * once the chime is done. A playback failure is only logged. Returns after the speaking job ends.
 */
internal class PaymentReactorAnnounceAndPrintClosure2(
    private val print: Boolean,
    private val reactor: PaymentReactor,
    private val notification: NotificationRead,
    private val speak: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Printing runs on this coroutine while the fetch and the speaking job run alongside it in the
     * scope.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Resolves the announcement bytes, or null when not speaking.
        val announcement = scope.async {
            if (speak) reactor.fetchAnnouncement(notification) else null
        }
        // The speaking job: the chime when sound is allowed, then the announcement if there is one.
        val speaking = scope.launch {
            if (reactor.soundAllowed()) {
                PaymentChime.play(notification.match_status == "matched")
            }
            // Awaited only after the chime, so the fetch overlaps the chime instead of delaying
            // it.
            val audio = announcement.await()
            if (audio != null) {
                // A playback error is logged and does not fail the speaking job or the scope.
                runCatching { VoiceAnnouncementPlayer.play(reactor.appContext, audio) }
                    .onFailure { Log.w(reactor.tag, "Announcement playback failed", it) }
            }
        }
        if (print) {
            reactor.printReceiptIfConfigured(notification)
        }
        // Keeps the caller from returning before the announcement has finished playing.
        speaking.join()
    }
}

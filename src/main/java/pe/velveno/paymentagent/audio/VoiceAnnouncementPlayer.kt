package pe.velveno.paymentagent.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Reproduce el audio de un anuncio tal como lo sintetiza el servidor (no es texto a voz).
 * [play] vuelve cuando el audio terminó; un error de reproducción se lanza al llamador.
 */
object VoiceAnnouncementPlayer {

    /**
     * The whole method runs on IO because writing the file and calling prepare() both block.
     */
    suspend fun play(context: Context, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // MediaPlayer lee de un archivo: los bytes van a la caché y se borran al terminar.
        val file = File.createTempFile("anuncio", ".audio", context.cacheDir)
        val player = MediaPlayer()
        try {
            file.writeBytes(bytes)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            player.setDataSource(file.path)
            // prepare() is synchronous; a file the player cannot decode throws here, before the
            // listeners are set.
            player.prepare()
            // This suspends until completion or error. Cancelling it leads straight to the finally
            // below.
            suspendCancellableCoroutine { cont ->
                player.setOnCompletionListener { if (cont.isActive) cont.resume(Unit) }
                player.setOnErrorListener { _, what, extra ->
                    if (cont.isActive) cont.resumeWithException(IOException("MediaPlayer error $what/$extra"))
                    // Returning true marks the error as handled, so no completion callback follows
                    // it.
                    true
                }
                player.start()
            }
        } finally {
            // Release and delete happen on every exit: end of playback, error, or cancellation.
            player.release()
            file.delete()
        }
    }
}

package pe.velveno.paymentagent.core

import android.content.Context
import android.util.Log

import kotlinx.coroutines.coroutineScope

import pe.velveno.paymentagent.audio.VoiceAnnouncementSource
import pe.velveno.paymentagent.audio.VoiceFetchResult
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.UserVoiceAnnouncementRepository
import pe.velveno.paymentagent.data.repository.VoiceAnnouncementRepository
import pe.velveno.paymentagent.printing.BluetoothSppSink
import pe.velveno.paymentagent.printing.PrinterSettingsStore
import pe.velveno.paymentagent.printing.ReceiptComposer
import pe.velveno.paymentagent.printing.buildTicket

/**
 * Reacts to one payment with a voice announcement and a printed receipt, each
 * switchable per call ([announceAndPrint]).
 */
class PaymentReactor(
    context: Context,
    private val voice: VoiceAnnouncementSource,
    private val soundGate: suspend () -> Boolean,
    internal val tag: String = "PaymentReactor",
    /** Fired when the voice fetch reports [VoiceFetchResult.RateLimited]. */
    private val onRateLimited: (() -> Unit)? = null,
) {
    // Only the application context is held.
    internal val appContext: Context = context.applicationContext

    /**
     * Announces the payment and/or prints its receipt, depending on [print] and [speak].
     */
    suspend fun announceAndPrint(
        notification: NotificationRead,
        print: Boolean = true,
        speak: Boolean = true,
    ) {
        coroutineScope(PaymentReactorAnnounceAndPrintClosure2(print, this, notification, speak))
    }

    /** Fail-open: an unreadable setting plays the audio. */
    internal suspend fun soundAllowed(): Boolean = runCatching { soundGate() }.getOrDefault(true)

    /** Composes and writes one ticket if the user set up a printer.
     *  No-op when no sink is bound. Success and failure are both recorded in the
     *  printer settings store. */
    suspend fun printReceiptIfConfigured(notification: NotificationRead) {
        val store = PrinterSettingsStore(appContext)
        // Without a bound sink this returns before the try, so neither success nor failure is
        // recorded.
        val sink = store.currentSink(appContext) ?: return
        try {
            val composer = ReceiptComposer(appContext)
            val width = composer.paperWidthMm(store.getBinding())
            val data = composer.compose(notification)
            // Timing starts after composing, so the logged time covers building and writing the
            // ticket only.
            val printStart = System.nanoTime()
            val ticket = buildTicket(data, width)
            sink.write(ticket, width)
            // Integer division truncates: 1_999_999 ns logs as 1 ms.
            val ms = (System.nanoTime() - printStart) / 1_000_000
            // Only a Bluetooth SPP sink exposes paper status; any other sink records and logs it
            // as unknown.
            val status = (sink as? BluetoothSppSink)?.lastPaperStatus
            store.recordSuccess(System.currentTimeMillis(), status)
            val paper = status?.let { "; paper=$it" } ?: "; paper unknown"
            Log.i(tag, "Receipt for #${notification.id} sent to ${sink.name} in ${ms}ms$paper")
        } catch (e: Exception) {
            // Any exception from composing, building or writing lands here; a null message is
            // passed on as is.
            store.recordFailure(System.currentTimeMillis(), e.message)
            Log.e(tag, "Receipt for #${notification.id} FAILED on ${sink.name}", e)
        }
    }

    /**
     * Fetches the announcement audio with telemetry. Returns null — already logged —
     * when sound is off, the server declined or the fetch failed.
     */
    internal suspend fun fetchAnnouncement(notification: NotificationRead): ByteArray? {
        fun elapsedMs(start: Long) = (System.nanoTime() - start) / 1_000_000

        // Started before the sound gate, so every elapsed figure includes the time spent reading
        // the setting.
        val fetchStart = System.nanoTime()
        return try {
            if (!soundAllowed()) {
                Log.i(tag, "Voice announcements switched off on this device; not requesting audio")
                return null
            }
            // Matched payments get the matched announcement, everything else the received one.
            val action = if (notification.match_status == "matched") {
                "payment_notification.matched"
            } else {
                "payment_notification.received"
            }
            // The when must cover every result kind; each branch logs once, so callers never log a
            // null again.
            when (val result = voice.fetchDetailed(notification.amount, notification.payer_name, action)) {
                is VoiceFetchResult.Audio -> {
                    Log.i(tag, "Announcement ready: ${result.bytes.size} bytes in ${elapsedMs(fetchStart)}ms")
                    result.bytes
                }
                VoiceFetchResult.DisabledForOrganization -> {
                    Log.i(tag, "No announcement: voice disabled for the organization (${elapsedMs(fetchStart)}ms)")
                    null
                }
                VoiceFetchResult.RateLimited -> {
                    Log.i(tag, "No announcement: rate limited (${elapsedMs(fetchStart)}ms)")
                    // A throwing callback is swallowed here, so it is not logged as a fetch
                    // failure by the outer catch and the result stays null.
                    runCatching { onRateLimited?.invoke() }
                    null
                }
                VoiceFetchResult.Failed -> {
                    Log.w(tag, "No announcement: fetch failed after ${elapsedMs(fetchStart)}ms")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(tag, "Voice announcement fetch failed after ${elapsedMs(fetchStart)}ms", e)
            null
        }
    }

    companion object {
        /** Reactor for background capture, announcing through [VoiceAnnouncementRepository]. */
        fun forCapture(context: Context): PaymentReactor {
            val container = AppContainer.get()
            return PaymentReactor(
                context = context,
                voice = VoiceAnnouncementRepository(container.apiClientFactory),
                soundGate = PaymentReactorCompanionForCaptureClosure(container),
                tag = "NotificationIngestWorker",
            )
        }

        /** Reactor for the foreground speaker, announcing through
         *  [UserVoiceAnnouncementRepository]. */
        fun forSpeaker(
            context: Context,
            onRateLimited: (() -> Unit)? = null,
        ): PaymentReactor {
            val container = AppContainer.get()
            return PaymentReactor(
                context = context,
                voice = UserVoiceAnnouncementRepository(container.apiClientFactory),
                soundGate = PaymentReactorCompanionForSpeakerClosure(),
                tag = "SpeakerReactor",
                onRateLimited = onRateLimited,
            )
        }
    }
}

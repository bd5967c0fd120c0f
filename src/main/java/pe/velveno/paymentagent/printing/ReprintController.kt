package pe.velveno.paymentagent.printing

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/**
 * Reprints an arbitrary [NotificationRead] on demand through whatever printer
 * settings exist right now.
 *
 * No queue and no durable state: every reprint is a direct print that either
 * works immediately or reports its error immediately.
 */
class ReprintController {

    private val _printingNotificationId = MutableStateFlow<Long?>(null)

    /**
     * The id of the notification whose ticket is currently being printed, or
     * `null` when nothing is printing.
     */
    val printingNotificationId: StateFlow<Long?> = _printingNotificationId.asStateFlow()

    /**
     * Whether a reprint can be attempted: printing must be enabled and a printer
     * binding must be saved.
     */
    suspend fun isAvailable(context: Context): Boolean {
        val settingsStore = PrinterSettingsStore(context)
        return settingsStore.isEnabled() && settingsStore.getBinding() != null
    }

    /** Renders [notification] and writes it to the active sink. */
    suspend fun reprint(context: Context, notification: NotificationRead): Outcome {
        val settingsStore = PrinterSettingsStore(context)
        // Returns before the printing marker is set, so an unconfigured reprint never shows as in
        // progress.
        val sink = settingsStore.currentSink(context) ?: return Outcome.NotConfigured
        // Set before composing starts, so the marker covers rendering as well as the write.
        _printingNotificationId.value = notification.id
        try {
            val composer = ReceiptComposer(context)
            // The same width drives both the ticket layout and the write.
            val paperSizeMm = composer.paperWidthMm(settingsStore.getBinding())
            val receipt = composer.compose(notification, isReprint = true)
            val lines = buildTicket(receipt, paperSizeMm)

            sink.write(lines, paperSizeMm)

            // Only the SPP sink reports a paper status; other sinks record none.
            val paperStatus = (sink as? BluetoothSppSink)?.lastPaperStatus
            settingsStore.recordSuccess(System.currentTimeMillis(), paperStatus)
            Log.i(TAG, "Reprinted #${notification.id} on ${sink.name}")
            return Outcome.Printing
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            settingsStore.recordFailure(System.currentTimeMillis(), e.message)
            Log.w(TAG, "Reprint of #${notification.id} failed on ${sink.name}", e)
            // An exception without a message still yields a non-empty detail.
            return Outcome.Failed(e.message ?: "No se pudo imprimir")
        } finally {
            // Clears only if the id is still this notification's, so a reprint started meanwhile
            // keeps its own marker.
            _printingNotificationId.compareAndSet(notification.id, null)
        }
    }

    sealed interface Outcome {
        /** The ticket was written to the printer. */
        object Printing : Outcome

        /** No printer sink is configured. */
        object NotConfigured : Outcome

        /** Rendering or writing the ticket failed. */
        data class Failed(val detail: String) : Outcome
    }

    private companion object {
        const val TAG = "ReprintController"
    }
}

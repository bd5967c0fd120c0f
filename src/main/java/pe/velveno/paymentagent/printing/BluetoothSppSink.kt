package pe.velveno.paymentagent.printing

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Prints over classic Bluetooth SPP to a bonded printer.
 *
 * The printer is resolved fresh on every connection by matching [PrinterBinding.address] against the paired
 * devices.
 *
 * Prints are serialized through a mutex: one socket at a time. A connect-and-write attempt that does not
 * finish within [timeoutMs] (default [CONNECT_AND_WRITE_TIMEOUT_MS]) has its socket closed mid-flight, so a
 * wedged printer cannot block the print forever.
 */
class BluetoothSppSink(
    context: Context,
    private val binding: PrinterBinding,
    private val profile: PrinterProfile = PrinterProfile.DEFAULT,
    private val timeoutMs: Long = CONNECT_AND_WRITE_TIMEOUT_MS,
) : TicketSink {

    private val appContext = context.applicationContext
    private val mutex = Mutex()
    override val name: String get() = binding.displayName

    // Updated after each print that got its bytes out; null while the paper status is unknown.
    @Volatile var lastPaperStatus: PrinterHealth.PaperStatus? = null
        private set

    override suspend fun write(lines: List<Line>, width: Int) {
        val bytes = EscPos.encodeTicket(lines, width, profile)
        // Encoding happens before taking the lock, so only the socket work is serialized and a
        // queued print doesn't hold up another's encoding.
        mutex.withLock {
            // connect() and write() block their thread, so they run on IO rather than the caller's
            // dispatcher.
            withContext(Dispatchers.IO) { connectAndWrite(bytes) }
        }
    }

    @SuppressLint("MissingPermission") // guarded by hasConnectPermission() before any socket call
    internal suspend fun connectAndWrite(bytes: ByteArray) {
        // Permission is checked before any adapter call; status() repeats the same checks in the
        // same order, so both report the same first problem.
        if (!hasConnectPermission()) throw PrintFailedException("Falta el permiso de Bluetooth para imprimir")
        val adapter = adapter() ?: throw PrintFailedException("Este equipo no tiene Bluetooth")
        if (!adapter.isEnabled) throw PrintFailedException("El Bluetooth está apagado")
        val device = bondedDevice(adapter)
            ?: throw PrintFailedException("La impresora ya no está emparejada con este equipo")

        val socket = try {
            device.createRfcommSocketToServiceRecord(SPP_UUID)
        } catch (e: IOException) {
            throw PrintFailedException("No se pudo preparar la conexión con la impresora", e)
        }
        // The watchdog lives in its own scope because cancelling this coroutine cannot interrupt a
        // blocked connect() or write(). Closing the socket from another coroutine makes the
        // blocked call throw IOException, which surfaces below as a print failure. The timer
        // covers connect, write, drain and the paper probe together.
        val watchdog = watchdogScope.launch {
            delay(timeoutMs)
            Log.w(TAG, "Printer did not respond in ${timeoutMs}ms; closing the socket to unblock")
            runCatching { socket.close() }
        }
        try {
            try {
                socket.connect()
                socket.outputStream.write(bytes)
                socket.outputStream.flush()
                // Give the printer time to finish the ticket before the socket is closed.
                delay(DRAIN_MS)
                // The ticket is already out here; a failed or timed-out probe only leaves the
                // status unknown and is not reported as a print failure.
                lastPaperStatus = probePaperStatus(socket)
            } catch (e: IOException) {
                // Every IOException, including one caused by the watchdog's close, becomes a
                // PrintFailedException with a user-facing message.
                throw PrintFailedException(failureMessage(e), e)
            }
        } finally {
            // The watchdog is cancelled first so it cannot fire after this attempt ends. The close
            // runs NonCancellable so the socket is released even when the caller was cancelled.
            watchdog.cancel()
            withContext(NonCancellable) { runCatching { socket.close() } }
        }
    }

    /**
     * true only means permission, adapter and bond are in place; no socket is opened, so a
     * powered-off printer still reports true.
     */
    override suspend fun status(): SinkStatus = withContext(Dispatchers.IO) {
        if (!hasConnectPermission()) return@withContext SinkStatus(false, "Falta el permiso de Bluetooth")
        val adapter = adapter() ?: return@withContext SinkStatus(false, "Este equipo no tiene Bluetooth")
        if (!adapter.isEnabled) return@withContext SinkStatus(false, "El Bluetooth está apagado")
        if (bondedDevice(adapter) == null) return@withContext SinkStatus(false, "La impresora ya no está emparejada")
        SinkStatus(true, null)
    }

    /**
     * Sends [DLE_EOT_PAPER_SENSOR] and reads one byte back, bounded by [STATUS_REPLY_WINDOW_MS].
     * Any failure — write error, timeout, or a reply byte that doesn't match the spec — degrades to
     * "status unknown" (`null`): the ticket has already been written by the time this runs.
     */
    private suspend fun probePaperStatus(socket: BluetoothSocket): PrinterHealth.PaperStatus? {
        val input = try {
            socket.inputStream
                .also { stream ->
                    // Discard anything the printer queued up before this probe, so the byte read
                    // below is the answer to this query.
                    while (stream.available() > 0) stream.read()
                }
        } catch (e: IOException) {
            Log.d(TAG, "Paper query failed; status stays unknown", e)
            return null
        }
        return try {
            socket.outputStream.write(DLE_EOT_PAPER_SENSOR)
            socket.outputStream.flush()

            val deadline = System.currentTimeMillis() + STATUS_REPLY_WINDOW_MS
            // The wait polls with delay() instead of a blocking read(), so a silent printer costs
            // at most about 500 ms and the thread is not held.
            while (System.currentTimeMillis() < deadline) {
                if (input.available() > 0) {
                    // Only the first reply byte is read; any further bytes are left unread.
                    val raw = input.read()
                    val status = decodePaperStatus(raw.toByte())
                    if (status == null) Log.d(TAG, "Status byte did not match the spec; treating as unknown")
                    return status
                }
                delay(STATUS_POLL_MS)
            }
            Log.d(TAG, "Printer did not answer the paper query; status stays unknown")
            null
        } catch (e: IOException) {
            Log.d(TAG, "Paper query failed; status stays unknown", e)
            null
        }
    }

    private fun adapter(): BluetoothAdapter? =
        (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    @SuppressLint("MissingPermission") // guarded by hasConnectPermission() before any socket call
    private fun bondedDevice(adapter: BluetoothAdapter): BluetoothDevice? =
        runCatching { adapter.bondedDevices }.getOrNull()
            ?.firstOrNull { it.address.equals(binding.address, ignoreCase = true) }

    /**
     * Before Android 12 (API 31) BLUETOOTH_CONNECT does not exist as a runtime permission, so the
     * check passes.
     */
    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    private fun failureMessage(e: IOException): String {
        val detail = e.message ?: ""
        return when {
            // "closed" is tested first, so a message containing both "closed" and "read failed"
            // gets the first text. A null message falls through to the generic text with "error de
            // conexión".
            detail.contains("closed", ignoreCase = true) ->
                "La impresora no respondió. Revisa que esté encendida y cerca."
            detail.contains("refused", ignoreCase = true) || detail.contains("read failed", ignoreCase = true) ->
                "La impresora rechazó la conexión. Apágala y enciéndela de nuevo."
            else -> "No se pudo imprimir: ${detail.ifBlank { "error de conexión" }}"
        }
    }

    private companion object {
        const val TAG = "BluetoothSppSink"

        /** Default upper bound for one connect→write→drain attempt; past this the socket is closed. */
        const val CONNECT_AND_WRITE_TIMEOUT_MS = 12_000L

        /** How long to leave the socket open after the last ticket byte, so the printer finishes it. */
        const val DRAIN_MS = 400L

        /** Window to wait for the paper-status reply to [DLE_EOT_PAPER_SENSOR] after writing it. */
        const val STATUS_REPLY_WINDOW_MS = 500L

        /** Spacing between `available()` polls while waiting inside [STATUS_REPLY_WINDOW_MS]. */
        const val STATUS_POLL_MS = 25L

        /**
         * Standard Bluetooth Serial Port Profile service UUID.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** DLE EOT 4: paper roll sensor status request. */
        val DLE_EOT_PAPER_SENSOR = byteArrayOf(16, 4, 4)

        /** Watchdog scope shared across every print attempt — see [connectAndWrite]. */
        val watchdogScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    }
}

package pe.velveno.paymentagent.printing

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The printer is a device: here it is Robolectric's bonded Bluetooth device at [address], whose
 * RFCOMM sockets' output is read back, one ticket per connection, as a printer takes every ticket
 * of a run. A `DLE EOT 4` paper query, which ends each ticket, is answered with [paperReply].
 */
class StandInPrinter(
    private val context: Application,
    val address: String = "00:11:22:33:44:55",
    private val paperReply: Int? = 0x12,
) {
    private val tickets = CopyOnWriteArrayList<ByteArray>()
    val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter!!

    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName("PT-210")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Robolectric hands out one socket until it is reset: the one the sink will connect next.
        fun freshSocket() = ShadowBluetoothDevice.reset().let { shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())) }
        var socket = freshSocket()
        thread(isDaemon = true) {
            val received = ByteArrayOutputStream()
            while (true) {
                received.write(socket.outputStreamSink.read().takeIf { it >= 0 } ?: break)
                val b = received.toByteArray()
                // A ticket is recorded only once its trailing DLE EOT 4 arrives. Bytes sent
                // without that query are never recorded, whereas a real printer prints them.
                if (b.size >= 3 && b.copyOfRange(b.size - 3, b.size).contentEquals(byteArrayOf(16, 4, 4))) {
                    val answered = socket
                    socket = freshSocket() // for the next connection, before the sink can ask for it
                    tickets += b.copyOf(b.size - 3)
                    received.reset()
                    paperReply?.let { answered.inputStreamFeeder.apply { write(it); flush() } }
                }
            }
        }
    }

    /** The bytes of the run's ticket number [index] (from 0) as printed: everything before its paper query. */
    fun ticket(index: Int = 0): ByteArray {
        val end = System.currentTimeMillis() + 5_000
        while (tickets.size <= index) {
            check(System.currentTimeMillis() < end) { "the printer got no ticket #${index + 1}" }
            Thread.sleep(20)
        }
        return tickets[index]
    }

    fun text(index: Int = 0): String = String(ticket(index), Charset.forName("IBM850"))

    /** Saves this printer as the setup wizard's finish does, and turns printing on. */
    suspend fun save(store: PrinterSettingsStore, widthMm: Int = 80, profile: PrinterProfile = PrinterProfile.DEFAULT) {
        store.clear()
        store.setBinding(PrinterBinding(PrinterBinding.Transport.BLUETOOTH_SPP, address, "PT-210", widthMm))
        store.setProfile(profile)
        store.setEnabled(true)
    }
}

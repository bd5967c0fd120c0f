package pe.velveno.paymentagent.printing

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * The printer is a device: here it is Robolectric's bonded Bluetooth device at [address], whose
 * RFCOMM socket's output is read back. A `DLE EOT 4` paper query is answered with [paperReply].
 */
class StandInPrinter(
    private val context: Application,
    val address: String = "00:11:22:33:44:55",
    private val paperReply: Int? = 0x12,
) {
    private val received = ByteArrayOutputStream()
    private val queried = CountDownLatch(1)
    val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter!!

    init {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName("PT-210")
        shadowOf(adapter).setBondedDevices(setOf(device))
        // Robolectric hands out one socket per test: the one the sink will connect.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        thread(isDaemon = true) {
            val out = socket.outputStreamSink
            while (true) {
                received.write(out.read().takeIf { it >= 0 } ?: break)
                val b = received.toByteArray()
                if (b.size >= 3 && b.copyOfRange(b.size - 3, b.size).contentEquals(byteArrayOf(16, 4, 4))) {
                    paperReply?.let { socket.inputStreamFeeder.apply { write(it); flush() } }
                    queried.countDown()
                    break
                }
            }
        }
    }

    /** The ticket's bytes as printed: everything before the paper query. */
    val ticket: ByteArray
        get() {
            check(queried.await(5, TimeUnit.SECONDS)) { "the printer got no ticket" }
            return received.toByteArray().let { it.copyOf(it.size - 3) }
        }

    val text: String get() = String(ticket, Charset.forName("IBM850"))

    /** Saves this printer as the setup wizard's finish does, and turns printing on. */
    suspend fun save(store: PrinterSettingsStore, widthMm: Int = 80, profile: PrinterProfile = PrinterProfile.DEFAULT) {
        store.clear()
        store.setBinding(PrinterBinding(PrinterBinding.Transport.BLUETOOTH_SPP, address, "PT-210", widthMm))
        store.setProfile(profile)
        store.setEnabled(true)
    }
}

/*
 * Prints through BluetoothSppSink under Robolectric; a StandInPrinter saved in
 * PrinterSettingsStore receives the bytes, which the test reads back as raw tickets and as text.
 * One test sends the test ticket and checks the ESC/POS frame, the 58 mm layout and the paper
 * status read back. The other goes through the failures a sink reports when the permission, the
 * pairing or Bluetooth itself is missing.
 */
package pe.velveno.paymentagent.printing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pe.velveno.paymentagent.printing.PrinterDirectory.Availability

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class BluetoothPrintingTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val store = PrinterSettingsStore(context)

    @Test
    fun theTestTicketReachesTheSavedPrinterAsItsProfileAsks() = runBlocking {
        val printer = StandInPrinter(context, paperReply = 0x1E)
        // The printer is saved at 58 mm with a feed-only profile of 4; the first and last bytes
        // checked below reflect that profile.
        printer.save(store, widthMm = 58, profile = PrinterProfile(0, PrinterProfile.CutMode.FEED_ONLY, 4))
        val sink = store.currentSink(context) as BluetoothSppSink
        val at = LocalDateTime.of(2025, 3, 1, 15, 4)
        sink.write(buildTicket(PrinterTestTicket.build("Bodega Ñaña", null, sink.name, at), 58), 58)

        val bytes = printer.ticket()
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 0), bytes.copyOf(5)) // ESC @, ESC t 0
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 4), bytes.copyOfRange(bytes.size - 3, bytes.size)) // feed, no cut
        val text = printer.text()
        // At 58 mm a row holds 32 columns. The payer name would need 33 with its label and a
        // space, so it moves to its own line indented two spaces. The accents row fills exactly 32
        // (7 for the label, 8 spaces, 17 for the value).
        for (seen in listOf("=".repeat(32) + "\n", "BODEGA ÑAÑA", "S/ 1,234.50", "01/03/2025 15:04",
            "Pagador\n  MARÍA ÑAÑEZ QUISPE HUAMÁN\n", "Acentos        áéíóú ÁÉÍÓÚ ñÑ üÜ\n", "PT-210")) {
            assertTrue(seen, text.contains(seen))
        }
        // The paper reply 0x1E given to StandInPrinter is read back on the sink as NEAR_END after
        // the write.
        assertEquals(PrinterHealth.PaperStatus.NEAR_END, sink.lastPaperStatus)
    }

    @Test
    fun anAbsentOrUnpairedPrinterFailsWithTheMessageTheCallersShow() = runBlocking {
        store.clear()
        assertNull(store.currentSink(context))
        val directory = PrinterDirectory(context)
        // Builds a sink straight from a binding, without the store, and returns only the message
        // of whatever its write throws.
        suspend fun failure(address: String) = runCatching {
            BluetoothSppSink(context, PrinterBinding(PrinterBinding.Transport.BLUETOOTH_SPP, address, "PT-210"))
                .write(listOf(Line("x")), 80)
        }.exceptionOrNull()?.message

        // Order matters, because each check relies on the Bluetooth state the lines before it
        // left. Before any StandInPrinter exists, the directory reports the permission as missing.
        assertEquals(Availability.PERMISSION_MISSING, directory.availability())
        assertEquals("Falta el permiso de Bluetooth para imprimir", failure("00:11:22:33:44:55"))
        val printer = StandInPrinter(context)
        assertEquals(listOf(PrinterDirectory.Candidate(printer.address, "PT-210")), directory.pairedCandidates())
        assertEquals("La impresora ya no está emparejada con este equipo", failure("AA:BB:CC:DD:EE:FF"))
        // With the adapter off, both the directory and a write to the paired printer report
        // Bluetooth as off.
        shadowOf(printer.adapter).setEnabled(false)
        assertEquals(Availability.BLUETOOTH_OFF, directory.availability())
        assertEquals("El Bluetooth está apagado", failure(printer.address))
    }
}

/*
 * Prints payment receipts end to end under Robolectric. ReceiptComposer lays out a
 * NotificationRead; buildTicket and the sink from PrinterSettingsStore send it to a
 * StandInPrinter; ReprintController prints the same payment again. The tests check the ticket
 * frame, the 80 mm layout, the reprint stamp, and the paper status and failure detail kept in the
 * store. They also check what reprint returns when no printer is saved or the saved one is no
 * longer paired.
 */
package pe.velveno.paymentagent.printing

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ReceiptPrintingTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val store = PrinterSettingsStore(context)
    private val payment = NotificationRead(7781, "o1", "d1", "w1", 25.5, "MARIA QUISPE", "Yape", "Te yapearon",
        "2025-03-01T15:04:01", "2025-03-01T15:04:02", "unmatched", null, null, "2025-03-01T15:04:02",
        wallet_provider_code = "yape", wallet_provider_display_name = "Yape")

    @Test
    fun aPaymentsReceiptReachesItsPrinterAsItsProfileAsks() = runBlocking {
        val printer = StandInPrinter(context)
        printer.save(store, widthMm = 80)
        val composer = ReceiptComposer(context)
        // The ticket config asks for 58 mm while the printer is bound at 80 mm.
        composer.storeTicketConfig("Bodega Ñaña", "Gracias por su compra", 58)
        // as PaymentReactor.printReceiptIfConfigured does: the bound printer's width wins
        val sink = store.currentSink(context)!!
        // This comes out as 80 here, as the 48-character rule in the output shows.
        val width = composer.paperWidthMm(store.getBinding())
        sink.write(buildTicket(composer.compose(payment), width), width)

        val bytes = printer.ticket()
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x74, 2), bytes.copyOf(5))
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 1), bytes.copyOfRange(bytes.size - 6, bytes.size))
        val text = printer.text()
        // At 80 mm a row holds 48 columns: the 7-letter label, 29 spaces and the 12-letter payer
        // name fill it exactly.
        for (seen in listOf("=".repeat(48) + "\n", "BODEGA ÑAÑA", "PAGO RECIBIDO", "S/ 25.50", "Yape\n",
            "Pagador" + " ".repeat(29) + "MARIA QUISPE\n", "01/03/2025 15:04\n", "#7781\n", "Gracias por su compra")) {
            assertTrue(seen, text.contains(seen))
        }
        // A first print carries no reprint stamp.
        assertFalse(text.contains("REIMPRESI"))

        // Como una impresora, la misma toma el siguiente ticket de la corrida (su reimpresión), entero.
        assertEquals(ReprintController.Outcome.Printing, ReprintController().reprint(context, payment))
        // ticket(1) is the second ticket the printer received, the reprint, and its frame matches
        // the first one.
        val again = printer.ticket(1)
        assertArrayEquals(bytes.copyOf(5), again.copyOf(5))
        assertArrayEquals(bytes.copyOfRange(bytes.size - 6, bytes.size), again.copyOfRange(again.size - 6, again.size))
        assertTrue(printer.text(1).contains("#7781\n"))
    }

    @Test
    fun aReprintIsStampedAndItsPaperStatusKept() = runBlocking {
        StandInPrinter(context, paperReply = 0x72).also { it.save(store) }.let { printer ->
            val reprint = ReprintController()
            assertTrue(reprint.isAvailable(context))
            assertEquals(ReprintController.Outcome.Printing, reprint.reprint(context, payment))
            assertTrue(printer.text().contains("* R E I M P R E S I Ó N *"))
            // Once reprint has returned, no notification id is still marked as printing.
            assertNull(reprint.printingNotificationId.value)
        }
        // Paper reply 0x72 ends up in the stored health as OUT after the reprint.
        assertEquals(PrinterHealth.PaperStatus.OUT, store.getHealth().paperStatus)
    }

    @Test
    fun anAbsentOrUnpairedPrinterGivesTheFailureTheCallersShow() = runBlocking {
        store.clear()
        // With the store cleared, reprint reports NotConfigured.
        assertEquals(ReprintController.Outcome.NotConfigured, ReprintController().reprint(context, payment))
        val printer = StandInPrinter(context).also { it.save(store) }
        shadowOf(printer.adapter).setBondedDevices(emptySet()) // saved, then unpaired
        val unpaired = "La impresora ya no está emparejada con este equipo"
        // The unpairing message is returned in Failed and also kept as the store's last failure
        // detail.
        assertEquals(ReprintController.Outcome.Failed(unpaired), ReprintController().reprint(context, payment))
        assertEquals(unpaired, store.getHealth().lastFailureDetail)
    }
}

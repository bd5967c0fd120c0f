/*
 * Checks the plain ESC/POS helpers: the paper-sensor byte, Cp850 text encoding, the profile's
 * finishing bytes and stored form, and cutting lines to the paper width.
 */
package pe.velveno.paymentagent.printing

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pe.velveno.paymentagent.printing.PrinterHealth.PaperStatus

class EscPosRulesTest {
    @Test
    fun thePaperSensorByteDecodesOnlyWhenItsFixedBitsMatch() {
        val cases = mapOf(0x12 to PaperStatus.OK, 0x1E to PaperStatus.NEAR_END, 0x72 to PaperStatus.OUT,
            0x7E to PaperStatus.OUT, 0x00 to null, 0x13 to null, 0x92 to null, 0x02 to null)
        // Values outside the accepted patterns, zero included, decode to null rather than to a
        // status.
        for ((byte, status) in cases) assertEquals("$byte", status, decodePaperStatus(byte.toByte()))
    }

    @Test
    fun textGoesOutInCodePage850OneByteACharacter() {
        val bytes = byteArrayOf(0xA5.toByte(), 'a'.code.toByte(), 0xA3.toByte(), 0x90.toByte(), '?'.code.toByte(), '?'.code.toByte())
        // Characters outside the code page turn into one '?' each; the emoji, two UTF-16 units
        // long, still gives a single byte.
        assertArrayEquals(bytes, Cp850.encode("ÑaúÉ€😀"))
    }

    @Test
    fun theProfileChoosesTheCutAndSurvivesStorage() {
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 1), PrinterProfile.DEFAULT.finishingBytes())
        val torn = PrinterProfile(2, PrinterProfile.CutMode.FEED_ONLY, 8)
        // toStorageString and parse round-trip a profile. An unknown cut-mode name, or null,
        // parses to null.
        assertEquals(torn, PrinterProfile.parse(torn.toStorageString()))
        assertNull(PrinterProfile.parse("2|SIDEWAYS|3"))
        assertNull(PrinterProfile.parse(null))
    }

    @Test
    fun linesAreCutToThePaperWidth() {
        for ((mm, cols) in mapOf(58 to 32, 80 to 48, 60 to 48)) {
            // The 60 x's are cut, not wrapped: at 58 mm a wrap would leave a second row of 28 x's,
            // but the second row is the 32-dash rule. A 60 mm width gets the same 48 columns as 80
            // mm.
            val rows = String(EscPos.encodeTicket(listOf(Line("x".repeat(60)), Line("-", rule = true)), mm), Charsets.ISO_8859_1)
                .split('\n').map { it.filter { c -> c == 'x' || c == '-' } }
            assertEquals("$mm", listOf(cols, cols), rows.take(2).map { it.length })
        }
    }
}

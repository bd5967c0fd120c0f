/*
 * Turns ticket lines into one ESC/POS byte array: a printer reset, the profile's code-page bytes,
 * then for each line an alignment command, optional emphasis on, Cp850-encoded text rows each
 * ended by a line feed, and emphasis off, with the profile's finishing bytes written last.
 */
package pe.velveno.paymentagent.printing

import java.io.ByteArrayOutputStream

/** Encodes [Line]s into ESC/POS bytes. */
object EscPos {
    private const val ESC: Byte = 0x1B
    private const val GS: Byte = 0x1D
    private const val LF: Byte = 0x0A

    private val INIT = byteArrayOf(ESC, '@'.code.toByte())
    private val ALIGN_LEFT = byteArrayOf(ESC, 'a'.code.toByte(), 0)
    private val ALIGN_CENTER = byteArrayOf(ESC, 'a'.code.toByte(), 1)
    private val BOLD_ON = byteArrayOf(ESC, 'E'.code.toByte(), 1)
    private val BOLD_OFF = byteArrayOf(ESC, 'E'.code.toByte(), 0)
    private val DOUBLE_HEIGHT_ON = byteArrayOf(GS, '!'.code.toByte(), 0x01)
    private val DOUBLE_HEIGHT_OFF = byteArrayOf(GS, '!'.code.toByte(), 0x00)

    fun encodeTicket(
        lines: List<Line>,
        width: Int,
        profile: PrinterProfile = PrinterProfile.DEFAULT,
    ): ByteArray {
        val columns = columnsFor(width)
        val out = ByteArrayOutputStream(1024)
        out.write(INIT)
        // Select the profile's code page after the reset.
        out.write(profile.codePageBytes())
        for (line in lines) {
            if (line.rule) {
                out.write(ALIGN_LEFT)
                // A rule ignores align and emphasis; its text, or "-" when empty, repeats columns
                // times, so "=" at 32 columns gives 32 characters but "ab" gives 64.
                out.write(Cp850.encode(line.text.ifEmpty { "-" }.repeat(columns)))
                out.write(LF.toInt())
                continue
            }
            out.write(if (line.align == Align.CENTER) ALIGN_CENTER else ALIGN_LEFT)
            when (line.emphasis) {
                Emphasis.BOLD -> out.write(BOLD_ON)
                Emphasis.BIG -> out.write(DOUBLE_HEIGHT_ON)
                Emphasis.NORMAL -> Unit
            }
            // Each newline-separated piece becomes its own printed row, cut to columns code
            // points.
            for (sub in line.text.split("\n")) {
                out.write(Cp850.encode(Text.takeCodePoints(sub, columns)))
                out.write(LF.toInt())
            }
            // Turning emphasis off after every line keeps it from carrying into following lines.
            when (line.emphasis) {
                Emphasis.BOLD -> out.write(BOLD_OFF)
                Emphasis.BIG -> out.write(DOUBLE_HEIGHT_OFF)
                Emphasis.NORMAL -> Unit
            }
        }
        out.write(profile.finishingBytes())
        return out.toByteArray()
    }
}

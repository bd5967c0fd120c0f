/*
 * Archives each ticket in a directory as a rendered text file plus an ESC/POS binary sharing one
 * nanoTime stamp, doing all file work on Dispatchers.IO.
 */
package pe.velveno.paymentagent.printing

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileSink(
    private val directory: File,
    private val profile: PrinterProfile = PrinterProfile.DEFAULT,
) : TicketSink {
    override val name: String
        get() = "Archivo (${directory.name})"

    override suspend fun write(lines: List<Line>, width: Int) = withContext(Dispatchers.IO) {
        directory.mkdirs()
        val stamp = System.nanoTime()
        File(directory, "ticket-$stamp.txt").writeText(renderText(lines, width))
        File(directory, "ticket-$stamp.bin").writeBytes(EscPos.encodeTicket(lines, width, profile))
    }

    override suspend fun status(): SinkStatus = withContext(Dispatchers.IO) {
        // mkdirs also returns false for an existing directory, so not writable is reported only
        // when creation fails and no directory is present.
        if (!directory.mkdirs() && !directory.isDirectory) {
            SinkStatus(false, "No se puede escribir en ${directory.path}")
        } else {
            SinkStatus(true, null)
        }
    }
}

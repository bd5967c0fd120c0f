/*
 * Stores a printer selection as four pipe-separated fields (transport name, address, display name,
 * paper width in mm) and parses that form back, returning null on any mismatch.
 */
package pe.velveno.paymentagent.printing

/** A stored printer selection; see [toStorageString] and [Companion.parse]. */
data class PrinterBinding(
    val transport: Transport,
    val address: String,
    val displayName: String,
    val paperWidthMm: Int = DEFAULT_PAPER_WIDTH,
) {
    enum class Transport { BLUETOOTH_SPP, TCP, USB, BLE }

    val columns: Int get() = columnsFor(paperWidthMm)

    /**
     * Pipes in the display name become spaces so the string still splits into exactly four fields.
     */
    fun toStorageString(): String =
        listOf(transport.name, address, displayName.replace(SEPARATOR, " "), paperWidthMm.toString())
            .joinToString(SEPARATOR)

    companion object {
        private const val SEPARATOR = "|"

        fun parse(raw: String?): PrinterBinding? {
            if (raw.isNullOrBlank()) return null
            val parts = raw.split(SEPARATOR)
            if (parts.size != 4) return null
            // Transport must match an enum name exactly, case included.
            val transport = Transport.entries.firstOrNull { it.name == parts[0] } ?: return null
            val address = parts[1]
            if (address.isBlank()) return null
            val mm = parts[3].toIntOrNull() ?: return null
            if (mm !in COLUMNS_BY_WIDTH) return null
            // A blank display name falls back to the address.
            return PrinterBinding(
                transport = transport,
                address = address,
                displayName = parts[2].ifBlank { address },
                paperWidthMm = mm,
            )
        }
    }
}

package pe.velveno.paymentagent.printing

/** Rolling health of the assigned printer: last success, last failure and the paper sensor. */
data class PrinterHealth(
    val lastSuccessAt: Long? = null,
    val lastFailureAt: Long? = null,
    val lastFailureDetail: String? = null,
    val paperStatus: PaperStatus = PaperStatus.UNKNOWN,
) {
    enum class PaperStatus { UNKNOWN, OK, NEAR_END, OUT }
}

/**
 * Decodes the one-byte answer to `DLE EOT 4` (roll paper sensor). The fixed bits (1 and 4 set,
 * 0 and 7 clear) must match, else the byte is not a status and null is returned.
 */
fun decodePaperStatus(b: Byte): PrinterHealth.PaperStatus? {
    val v = b.toInt() and 0xFF
    // The mask 0x93 keeps bits 0, 1, 4 and 7, and those must read 0x12. For example, 0x12 gives
    // OK.
    if (v and 0x93 != 0x12) return null
    return when {
        // OUT is checked first, so a byte with both groups set, such as 0x7E, gives OUT.
        v and 0x60 != 0 -> PrinterHealth.PaperStatus.OUT
        // For example, 0x1E (0x12 plus 0x0C) gives NEAR_END.
        v and 0x0C != 0 -> PrinterHealth.PaperStatus.NEAR_END
        else -> PrinterHealth.PaperStatus.OK
    }
}

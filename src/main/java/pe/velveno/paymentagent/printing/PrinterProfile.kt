package pe.velveno.paymentagent.printing

/**
 * How one printer wants its tickets: the code page table selected with `ESC t n` (its glyphs must
 * match [Cp850]) and how the paper is finished. Stored as one string; see [toStorageString] and
 * [Companion.parse].
 */
data class PrinterProfile(
    val codePageSelector: Int,
    val cutMode: CutMode,
    val feedBeforeCut: Int,
) {
    enum class CutMode { PARTIAL, FEED_ONLY }

    /** `ESC t n`: selects the character table. */
    fun codePageBytes(): ByteArray = byteArrayOf(0x1B, 't'.code.toByte(), codePageSelector.toByte())

    /** Feeds [feedBeforeCut] lines (`ESC d n`), then cuts (`GS V 1`) unless the paper is torn by hand. */
    fun finishingBytes(): ByteArray {
        // Only the low 8 bits of feedBeforeCut are sent.
        val feed = byteArrayOf(0x1B, 'd'.code.toByte(), feedBeforeCut.toByte())
        return if (cutMode == CutMode.FEED_ONLY) feed else feed + byteArrayOf(0x1D, 'V'.code.toByte(), 1)
    }

    /**
     * DEFAULT is stored as "2|PARTIAL|3".
     */
    fun toStorageString(): String = listOf(codePageSelector, cutMode.name, feedBeforeCut).joinToString(SEPARATOR)

    companion object {
        private const val SEPARATOR = "|"

        /**
         * Tables tried in order when the accents come out wrong: PC850 (n = 2 on Epson-compatible
         * firmware), then PC437, which shares the lowercase accents and the Ñ with 850.
         */
        val SELECTABLE_CODE_PAGES: List<Int> = listOf(2, 0)

        // The first selectable table, a partial cut and 3 lines of feed before it.
        val DEFAULT = PrinterProfile(SELECTABLE_CODE_PAGES[0], CutMode.PARTIAL, feedBeforeCut = 3)

        fun parse(raw: String?): PrinterProfile? {
            // A null input returns null. Exactly three parts are required, e.g. "2|PARTIAL|3".
            val parts = raw?.split(SEPARATOR) ?: return null
            if (parts.size != 3) return null
            val codePage = parts[0].toIntOrNull() ?: return null
            // The cut mode name must match exactly, case included.
            val cutMode = CutMode.entries.firstOrNull { it.name == parts[1] } ?: return null
            val feed = parts[2].toIntOrNull() ?: return null
            // The values are not range-checked: any integer that parses is accepted.
            return PrinterProfile(codePage, cutMode, feed)
        }
    }
}

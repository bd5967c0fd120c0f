package pe.velveno.paymentagent.printing

/** Code page 850 (DOS Latin-1), the table [PrinterProfile.codePageBytes] selects on the printer. */
object Cp850 {
    // Bytes 0x80..0xFF in order; below 0x80 the table is ASCII.
    private const val HIGH =
        "ÇüéâäàåçêëèïîìÄÅÉæÆôöòûùÿÖÜø£Ø×ƒáíóúñÑªº¿®¬½¼¡«»░▒▓│┤ÁÂÀ©╣║╗╝¢¥┐" +
            "└┴┬├─┼ãÃ╚╔╩╦╠═╬¤ðÐÊËÈıÍÎÏ┘┌█▄¦Ì▀ÓßÔÒõÕµþÞÚÛÙýÝ¯´\u00AD±‗¾¶§÷¸°¨·¹³²■\u00A0"

    /** Encodes [text] one code point per byte; a character the table lacks becomes `?`. */
    fun encode(text: String): ByteArray {
        // Each code point becomes exactly one byte, so the output is never longer than
        // text.length.
        val out = java.io.ByteArrayOutputStream(text.length)
        text.codePoints().forEach { cp ->
            val i = if (cp < 0x10000) HIGH.indexOf(cp.toChar()) else -1
            out.write(
                when {
                    // Below 0x80 the code point is written unchanged.
                    cp < 0x80 -> cp
                    // A character at index i in HIGH becomes byte 0x80 + i.
                    i >= 0 -> 0x80 + i
                    else -> '?'.code
                },
            )
        }
        return out.toByteArray()
    }
}

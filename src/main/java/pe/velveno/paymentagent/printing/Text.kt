package pe.velveno.paymentagent.printing

/** Text helpers for the ticket layout. */
object Text {

    /**
     * Tabs, line breaks and other control whitespace become plain spaces before chunking, so
     * splitIntoChunks only tests for ' ' and embedded newlines never force a break.
     */
    private val WHITESPACE_CHAR = Regex("[\\t\\n\\u000B\\u000C\\r]")

    /**
     * The column math below works on **code points** (display characters), not UTF-16 chars:
     * an astral character such as an emoji is two chars but one code point.
     */
    fun codePointCount(text: String): Int = text.codePointCount(0, text.length)

    /**
     * Takes at most [count] whole characters from the start of [text], never slicing an astral
     * code point (an emoji is two chars) in half.
     */
    fun takeCodePoints(text: String, count: Int): String {
        if (count <= 0) return ""
        if (codePointCount(text) <= count) return text
        // "a😀b" with count 2 ends at char index 3, giving "a😀".
        return text.substring(0, text.offsetByCodePoints(0, count))
    }

    /** Right-justifies [text] in [width]; when longer, returns it untouched for the caller to cut. */
    fun rightJustify(text: String, width: Int): String {
        val pad = width - codePointCount(text)
        return if (pad > 0) " ".repeat(pad) + text else text
    }

    /**
     * Left-pads [text] by half the spare columns so it sits centred in [width]; text that already
     * fills the width is returned untouched.
     */
    fun centerAndTrimEnd(text: String, width: Int): String {
        val pad = width - codePointCount(text)
        if (pad <= 0) return text
        // Odd spare columns round down and no right padding is added: 45 characters in 48 columns
        // get one leading space.
        return " ".repeat(pad / 2) + text
    }

    /**
     * Word-wraps [text] at [width] columns, breaking between words and after hyphens. A chunk
     * wider than a whole line is cut at the column limit.
     */
    fun wrap(text: String, width: Int): List<String> {
        if (width <= 0) return emptyList()
        val words = splitIntoChunks(WHITESPACE_CHAR.replace(text, " ")).toMutableList()
        val lines = mutableListOf<String>()
        var i = 0

        while (i < words.size) {
            val current = mutableListOf<String>()
            var sizeAtCurrent = 0

            // Skip leading whitespace for lines after the first.
            if (lines.isNotEmpty() && words[i].isBlank()) i++

            while (i < words.size) {
                val chunkCount = codePointCount(words[i])
                if (sizeAtCurrent + chunkCount <= width) {
                    current.add(words[i])
                    sizeAtCurrent += chunkCount
                    i++
                } else {
                    break
                }
            }

            // A chunk wider than a whole line is cut to fill the space left on this one.
            if (i < words.size && codePointCount(words[i]) > width) {
                // remaining is 0 when the line is already full; an empty piece is added and the
                // chunk is cut on the next line instead.
                val remaining = if (width < 1) 1 else width - sizeAtCurrent
                val word = words[i]
                val fit = takeCodePoints(word, remaining)
                if (fit.length < word.length) {
                    current.add(fit)
                    // fit ends on a code-point boundary, so the rest stays at this index and wraps
                    // on the following lines.
                    words[i] = word.substring(fit.length)
                } else if (current.isEmpty()) {
                    current.add(word)
                    i++
                }
            }

            // Drop a trailing blank chunk, then join.
            if (current.isNotEmpty() && current.last().isBlank()) {
                current.removeAt(current.size - 1)
            }
            if (current.isNotEmpty()) lines.add(current.joinToString(""))
        }

        // Empty for blank text as well as non-positive width, so callers need a fallback.
        return lines
    }

    /**
     * Splits [text] into alternating runs of spaces and non-spaces; non-space runs are further
     * split after hyphens that sit between two letters.
     */
    private fun splitIntoChunks(text: String): List<String> {
        val parts = mutableListOf<String>()
        var i = 0
        while (i < text.length) {
            val isSpace = text[i] == ' '
            var j = i
            while (j < text.length && (text[j] == ' ') == isSpace) j++
            val chunk = text.substring(i, j)
            if (isSpace) {
                parts.add(chunk)
            } else {
                // Break non-space runs at hyphens so long words can wrap.
                var start = 0
                for (k in 0 until chunk.length - 1) {
                    // Splits only between two letters and never at a piece's start, keeping the
                    // hyphen on the left: "Lima-Perú" gives "Lima-" and "Perú", while "10-20" and
                    // "-x" stay whole.
                    if (chunk[k] == '-' && k > start && chunk[k - 1].isLetter() && chunk[k + 1].isLetter()) {
                        parts.add(chunk.substring(start, k + 1))
                        start = k + 1
                    }
                }
                parts.add(chunk.substring(start))
            }
            i = j
        }
        return parts
    }
}

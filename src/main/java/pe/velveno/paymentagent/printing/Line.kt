package pe.velveno.paymentagent.printing

/** One line of a ticket; a [rule] repeats [text] across the full width. */
data class Line(
    val text: String = "",
    val align: Align = Align.LEFT,
    val emphasis: Emphasis = Emphasis.NORMAL,
    val rule: Boolean = false,
)

package pe.velveno.paymentagent.printing

import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Default thermal paper width in mm (80). */
const val DEFAULT_PAPER_WIDTH = 80

/** Stamp used on reprints so they're never mistaken for the original receipt. */
private const val REPRINT_STAMP = "* R E I M P R E S I Ó N *"

/** Paper width (mm) -> characters per line. 80mm prints 48 columns; 58mm prints 32. */
val COLUMNS_BY_WIDTH: Map<Int, Int> = mapOf(58 to 32, 80 to 48)

/**
 * Fixed Locale.US keeps the date text the same whatever the device locale.
 */
private val OCCURRED_AT_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.US)

/** Columns per line for a paper [width] in mm; unknown widths fall back to 80mm. */
fun columnsFor(width: Int): Int = COLUMNS_BY_WIDTH[width] ?: COLUMNS_BY_WIDTH.getValue(DEFAULT_PAPER_WIDTH)

/** Formats [amount] in soles with grouping and two decimals, e.g. "S/ 1,200.00". */
fun formatAmount(amount: BigDecimal): String =
    "S/ " + DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(amount)

/**
 * Lays out one ticket as abstract [Line]s.
 *
 * Label rows put the value right-justified after the label. Values too long for one line wrap
 * under a 2-col indent.
 */
fun buildTicket(
    data: TicketData,
    width: Int,
): List<Line> {
    // Unknown paper widths lay out at 48 columns, the 80mm count.
    val cols = columnsFor(width)

    val lines = mutableListOf<Line>()

    // Header — bold, boxed by double rules.
    lines.add(Line(text = "=", rule = true))
    lines.add(Line(text = data.header.uppercase(), align = Align.CENTER, emphasis = Emphasis.BOLD))
    lines.add(Line(text = "=", rule = true))
    lines.add(Line())

    if (data.isReprint) {
        lines.add(Line(text = REPRINT_STAMP, align = Align.CENTER, emphasis = Emphasis.BOLD))
        lines.add(Line())
    }

    // Title.
    lines.add(Line(text = data.title, align = Align.CENTER, emphasis = Emphasis.BOLD))
    lines.add(Line())

    // Hero amount.
    val amountText = formatAmount(data.amount)
    lines.add(Line(text = amountText, align = Align.CENTER, emphasis = Emphasis.BIG))
    lines.add(Line())

    // Wallet label.
    lines.add(Line(text = data.walletLabel, align = Align.CENTER))
    lines.add(Line())

    // Details — full-width rules, no boxed border.
    lines.add(Line(text = "-", rule = true))

    // Detail rows.
    val detailRows = mutableListOf<Pair<String, String>>()
    detailRows.add("Pagador" to data.payerName)
    detailRows.add("Fecha" to data.occurredAt.format(OCCURRED_AT_FORMAT))
    // Only null or "" drops the row; a label of spaces still prints.
    if (!data.deviceLabel.isNullOrEmpty()) {
        detailRows.add("Origen" to data.deviceLabel)
    }
    detailRows.add("Ref" to data.reference)
    detailRows.addAll(data.extraRows)

    for ((label, value) in detailRows) {
        // One row may hold several printed lines joined by "\n"; renderText splits them.
        lines.add(labelledRow(label, value, cols))
    }

    // Footer — rule, blank, centered message.
    lines.add(Line(text = "-", rule = true))
    if (!data.footer.isNullOrEmpty()) {
        lines.add(Line())
        lines.add(Line(text = data.footer, align = Align.CENTER))
    }
    // Trailing blank line.
    lines.add(Line())

    return lines
}

/**
 * One label/value row as ONE [Line]: the label followed by the value right-justified in the
 * remaining columns, or a wrapped block — the label on its own line, the value indented two
 * columns — when it won't fit.
 */
private fun labelledRow(label: String, value: String, cols: Int): Line {
    val gap = cols - Text.codePointCount(label)
    // The value must leave at least one space after the label: at 48 columns, "Ref" (3) allows
    // values up to 44 characters on its line.
    if (Text.codePointCount(value) <= gap - 1) {
        // Value right-aligned in the columns left after the label.
        return Line(text = label + Text.rightJustify(value, gap))
    }

    // cols - 2 leaves room for the two-space indent. A blank value wraps to no lines, so the
    // fallback still gives one indented line under the label.
    val valueLines = Text.wrap(value, cols - 2).ifEmpty { listOf(Text.takeCodePoints(value, cols - 2)) }
    return Line(text = (listOf(label) + valueLines.map { "  $it" }).joinToString("\n"))
}

/**
 * Renders laid-out [lines] as plain text, one row per printed line, each cut to the column
 * count for paper [width].
 */
fun renderText(lines: List<Line>, width: Int): String {
    val cols = columnsFor(width)
    val out = mutableListOf<String>()
    for (line in lines) {
        if (line.rule) {
            val fill = line.text.ifEmpty { "-" }
            // A one-character fill gives exactly cols characters, e.g. 48 "=" at 80mm.
            out.add(fill.repeat(cols))
            continue
        }
        for (sub in line.text.split("\n")) {
            // Each "\n" piece is centred on its own.
            val cell = if (line.align == Align.CENTER) Text.centerAndTrimEnd(sub, cols) else sub
            // Lines longer than the paper are cut at cols whole characters; emphasis is not shown
            // in plain text.
            out.add(Text.takeCodePoints(cell, cols))
        }
    }
    return out.joinToString("\n") + "\n"
}

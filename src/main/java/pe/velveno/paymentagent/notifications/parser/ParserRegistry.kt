package pe.velveno.paymentagent.notifications.parser

import pe.velveno.paymentagent.notifications.model.ParsedPayment

/**
 * Parser declarativo basado en plantillas. Los placeholders "{nombre}" y "{monto}" marcan
 * las partes variables de la notificación; el resto de la plantilla es texto literal.
 */
object ParserRegistry {

    // Placeholders dinámicos soportados por el declarativo
    private val PLACEHOLDER = Regex("\\{nombre\\}|\\{monto\\}")

    /**
     * Requiere notificationTemplate (plantilla del texto); sin ella no hay parsing.
     * notificationTitle es opcional: si existe, el título también debe coincidir y aporta
     * valores que el texto puede sobrescribir.
     */
    fun parse(
        notificationTitle: String?,
        notificationTemplate: String?,
        rawTitle: String,
        rawText: String
    ): ParsedPayment? {
        if (notificationTemplate.isNullOrBlank()) return null

        var payerName: String? = null
        var amountRaw: String? = null
        if (!notificationTitle.isNullOrBlank()) {
            // A title template that does not match rejects the whole notification, even if the
            // text template would match.
            val fromTitle = extractFrom(notificationTitle, rawTitle) ?: return null
            payerName = fromTitle.nombre
            amountRaw = fromTitle.monto
        }

        val fromText = extractFrom(notificationTemplate, rawText) ?: return null

        // Text values win over title values. Only the text name is trimmed, so a whitespace-only
        // text name replaces the title name and then fails the check below.
        val textName = fromText.nombre?.trim()
        if (textName != null) payerName = textName
        val textAmount = fromText.monto
        if (textAmount != null) amountRaw = textAmount

        // Fixed-format templates capture nothing, so title and text together must capture both
        // placeholders.
        if (payerName.isNullOrEmpty() || amountRaw.isNullOrEmpty()) return null
        return ParsedPayment(payerName, amountRaw)
    }

    /**
     * Extrae {nombre}/{monto} del texto según el patrón. Si el patrón no contiene
     * placeholders (formato fijo), basta con que el texto sea igual o lo contenga.
     */
    private fun extractFrom(pattern: String, text: String): Extracted? {
        val placeholders = PLACEHOLDER.findAll(pattern)
            .map { it.value }
            .toSet()

        if (placeholders.isEmpty()) {
            return if (text == pattern || text.contains(pattern)) {
                Extracted(null, null)
            } else null
        }

        val regex = buildRegex(pattern) ?: return null
        val match = regex.find(text) ?: return null
        return Extracted(
            nombre = if ("{nombre}" in placeholders) match.groups["nombre"]?.value else null,
            monto = if ("{monto}" in placeholders) match.groups["monto"]?.value?.replace(",", "") else null
        )
    }

    /**
     * Convierte un patrón con "{nombre}"/"{monto}" a expresión regular. Cada placeholder se
     * captura como grupo nombrado "nombre" (no codicioso; al final del patrón llega hasta el fin
     * de la línea) o "monto" (dígitos, con comas de miles, y hasta dos decimales). Devuelve null si
     * no hay placeholders o la regex no compila.
     */
    private fun buildRegex(template: String): Regex? {
        val matches = PLACEHOLDER.findAll(template).toList()
        if (matches.isEmpty()) return null

        val sb = StringBuilder()
        var cursor = 0
        for (match in matches) {
            sb.append(literalToRegex(template.substring(cursor, match.range.first)))
            val group = when (match.value) {
                "{nombre}" -> "(?<nombre>.+?)"
                "{monto}" -> "(?<monto>\\d++(?:,\\d{3})*+(?:\\.\\d{1,2})?+)"
                else -> Regex.escape(match.value)
            }
            sb.append(group)
            cursor = match.range.last + 1
        }
        val tail = template.substring(cursor)
        sb.append(literalToRegex(tail))
        // Sin texto obligatorio tras un {nombre} final, el nombre llega hasta el fin de la línea.
        if (matches.last().value == "{nombre}" && tail.replace(Regex("\\[[^\\]]*]"), "").isEmpty()) sb.append("$")

        // MULTILINE makes the appended "$" stop at a line end. A repeated placeholder defines the
        // same group twice, fails to compile, and makes parse return null.
        return runCatching { Regex(sb.toString(), RegexOption.MULTILINE) }.getOrNull()
    }

    /** Escapa un fragmento literal, tratando los corchetes "[...]" como partes opcionales:
     * su contenido escapado se envuelve en "(?:...)?". Un corchete sin cierre se escapa
     * como texto normal. */
    private fun literalToRegex(fragment: String): String {
        val out = StringBuilder()
        var i = 0
        while (i < fragment.length) {
            val open = fragment.indexOf('[', i)
            if (open == -1) {
                out.append(Regex.escape(fragment.substring(i)))
                break
            }
            // Brackets do not nest: the first "]" after "[" closes the optional part.
            val close = fragment.indexOf(']', open + 1)
            if (close == -1) {
                out.append(Regex.escape(fragment.substring(i)))
                break
            }
            out.append(Regex.escape(fragment.substring(i, open)))
            out.append("(?:").append(Regex.escape(fragment.substring(open + 1, close))).append(")?")
            i = close + 1
        }
        return out.toString()
    }

    /**
     * A null field means the pattern had no such placeholder.
     */
    private data class Extracted(val nombre: String?, val monto: String?)
}

package pe.velveno.paymentagent.printing

import java.math.BigDecimal
import java.time.LocalDateTime

/**
 * Ticket de prueba de impresión, con tildes y Ñ.
 */
object PrinterTestTicket {

    /**
     * Amount, title and reference are fixed; only header, footer, sink name and time vary, and the
     * default time is taken per call.
     */
    fun build(
        header: String,
        footer: String?,
        sinkName: String,
        at: LocalDateTime = LocalDateTime.now(),
    ): TicketData = TicketData(
        title = "TICKET DE PRUEBA",
        amount = BigDecimal("1234.50"),
        payerName = ACCENT_SAMPLE,
        walletLabel = "Yape",
        occurredAt = at,
        reference = "#PRUEBA",
        header = header,
        footer = footer ?: "Si lees esto completo, el papel avanzó bien",
        extraRows = listOf(
            // muestra de tildes, Ñ y diéresis en mayúsculas y minúsculas
            "Acentos" to "áéíóú ÁÉÍÓÚ ñÑ üÜ",
            "Salida" to sinkName,
        ),
    )

    /**
     * Uppercase accented letters and Ñ check the printer's encoding where a payer name prints.
     */
    private const val ACCENT_SAMPLE = "MARÍA ÑAÑEZ QUISPE HUAMÁN"
}

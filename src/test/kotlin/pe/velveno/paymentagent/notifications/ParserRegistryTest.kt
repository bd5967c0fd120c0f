/*
 * Checks ParserRegistry.parse, which takes a wallet's expected title, its text template, and a
 * notification's title and text. It returns the payer and amount, or null when nothing matches.
 */
package pe.velveno.paymentagent.notifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pe.velveno.paymentagent.notifications.model.ParsedPayment
import pe.velveno.paymentagent.notifications.parser.ParserRegistry

class ParserRegistryTest {
    private val title = "Confirmación de Pago"
    /**
     * {nombre} and {monto} mark the payer name and the amount. The bracketed tail is optional and
     * may be missing from the text.
     */
    private val template = "Yape! {nombre} te envió un pago por S/ {monto}[. El cód. de seguridad es]"

    @Test
    fun aMatchingNotificationGivesItsPayerAndAmount() {
        assertEquals(
            ParsedPayment("Ana Pérez", "25.50"),
            ParserRegistry.parse(title, template, title, "Yape! Ana Pérez te envió un pago por S/ 25.50"),
        )
    }

    @Test
    fun aNameThatEndsTheTemplateAndAnAmountWithAThousandsCommaAreReadWhole() {
        // The thousands comma is dropped from the amount, so 1,250.50 reads as 1250.50.
        assertEquals(
            ParsedPayment("Ana Pérez", "1250.50"),
            ParserRegistry.parse(title, template, title, "Yape! Ana Pérez te envió un pago por S/ 1,250.50"),
        )
        // Here the name ends the template, so the optional tail must not be read into it: with or
        // without the tail, the payer comes out the same.
        val plin = "Recibiste S/ {monto} de {nombre}[ por Plin]"
        // A null expected title means the notification's title is not checked.
        assertEquals(ParsedPayment("Luis Rojas", "40"), ParserRegistry.parse(null, plin, "Plin", "Recibiste S/ 40 de Luis Rojas"))
        assertEquals(
            ParsedPayment("Luis Rojas", "40"),
            ParserRegistry.parse(null, plin, "Plin", "Recibiste S/ 40 de Luis Rojas por Plin"),
        )
    }

    @Test
    fun aTextThatDoesNotMatchOrAWalletWithoutTemplateGivesNothing() {
        assertNull(ParserRegistry.parse(title, template, title, "Tienes un nuevo mensaje"))
        // A title other than the expected one, or a null template, gives null even when the text
        // itself fits.
        assertNull(ParserRegistry.parse(title, template, "Otro título", "Yape! Ana te envió un pago por S/ 5"))
        assertNull(ParserRegistry.parse(title, null, title, "Yape! Ana te envió un pago por S/ 5"))
    }
}

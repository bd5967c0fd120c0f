/*
 * Holds a payer name and unparsed amount text as non-null strings.
 */
package pe.velveno.paymentagent.notifications.model

data class ParsedPayment(
    val payerName: String,
    val amountRaw: String
)

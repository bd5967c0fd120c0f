package pe.velveno.paymentagent.printing

import java.math.BigDecimal
import java.time.LocalDateTime

/**
 * Everything a ticket printer needs to lay out one receipt.
 *
 * @param walletLabel Caption shown under the amount.
 * @param reference Reference printed in the "Ref" row.
 * @param deviceLabel Shown only when known; omitted otherwise.
 * @param extraRows Additional label/value rows.
 * @param isReprint Whether to flag this as a reimpresión.
 */
data class TicketData(
    val title: String,
    val amount: BigDecimal,
    val payerName: String,
    val walletLabel: String,
    val occurredAt: LocalDateTime,
    val reference: String,
    val header: String,
    val footer: String? = null,
    val deviceLabel: String? = null,
    val extraRows: List<Pair<String, String>> = emptyList(),
    val isReprint: Boolean = false,
)

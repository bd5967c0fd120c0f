/*
 * Immutable string record of a captured notification: raw title and text, amount, payer, time,
 * ids.
 */
package pe.velveno.paymentagent.notifications.model

data class CapturedNotification(
    val deviceWalletAccountId: String,
    val amountRaw: String,
    val payerName: String,
    val rawTitle: String,
    val rawText: String,
    val capturedAtIso: String,
    val localId: String
)

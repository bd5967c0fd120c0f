/*
 * Copies the receipt header, footer and paper width into whatever preferences are being edited.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.MutablePreferences

internal class ReceiptComposerStoreTicketConfigClosure2(
    private val header: String,
    private val footer: String?,
    private val paperWidth: Int
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[ReceiptComposer.KEY_HEADER] = header
        // A null footer becomes an empty string, so the key is written rather than left unset.
        preferences[ReceiptComposer.KEY_FOOTER] = footer.orEmpty()
        // Width is stored as text, e.g. 58 becomes "58", the string form the paper-width collector
        // reads back.
        preferences[ReceiptComposer.KEY_WIDTH] = paperWidth.toString()
    }
}

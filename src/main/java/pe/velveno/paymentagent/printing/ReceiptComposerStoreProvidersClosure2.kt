/*
 * Edit action that replaces the saved providers entry with the single flattened string captured at
 * construction, discarding any earlier value.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.MutablePreferences

internal class ReceiptComposerStoreProvidersClosure2(
    private val flat: String
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[ReceiptComposer.KEY_PROVIDERS] = flat
    }
}

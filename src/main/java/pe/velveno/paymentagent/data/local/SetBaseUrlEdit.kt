/*
 * An edit block for DataStore.edit that stores the given URL under KEY_BASE_URL, replacing any
 * earlier value.
 */
package pe.velveno.paymentagent.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetBaseUrlEdit(
    private val url: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(
        preferences: MutablePreferences,
    ) {
        preferences[SessionStore.KEY_BASE_URL] = url
    }
}

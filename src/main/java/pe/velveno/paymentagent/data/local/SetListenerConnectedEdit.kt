/*
 * An edit block for DataStore.edit that stores the captured connected flag under
 * KEY_LISTENER_CONNECTED, replacing any earlier value.
 */
package pe.velveno.paymentagent.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetListenerConnectedEdit(
    private val connected: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(
        preferences: MutablePreferences,
    ) {
        preferences[SessionStore.KEY_LISTENER_CONNECTED] = connected
    }
}

/*
 * An edit block for DataStore.edit that writes the captured flag to KEY_DEVICE_REVOKED,
 * overwriting whatever value was stored before.
 */
package pe.velveno.paymentagent.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetDeviceRevokedEdit(
    private val flag: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(
        preferences: MutablePreferences,
    ) {
        preferences[SessionStore.KEY_DEVICE_REVOKED] = flag
    }
}

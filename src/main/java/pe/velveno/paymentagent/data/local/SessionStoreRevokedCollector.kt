/*
 * Turns each Preferences value into the device-revoked flag and forwards it, sending false when
 * the key is absent.
 */
package pe.velveno.paymentagent.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStoreRevokedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SessionStore.KEY_DEVICE_REVOKED] ?: false)
    }
}

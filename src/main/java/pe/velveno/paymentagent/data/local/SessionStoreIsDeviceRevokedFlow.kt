/*
 * Turns a Preferences flow into a Boolean flow by passing each emitted value through
 * SessionStoreRevokedCollector to the downstream collector.
 */
package pe.velveno.paymentagent.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStoreIsDeviceRevokedFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SessionStoreRevokedCollector(collector))
    }
}

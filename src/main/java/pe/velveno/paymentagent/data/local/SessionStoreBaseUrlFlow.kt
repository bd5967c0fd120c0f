/*
 * Adapts a Preferences flow into a String flow by routing each emission through
 * SessionStoreBaseUrlCollector to the downstream collector.
 */
package pe.velveno.paymentagent.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStoreBaseUrlFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(SessionStoreBaseUrlCollector(collector))
    }
}

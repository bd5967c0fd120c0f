/*
 * Adapts a Preferences flow into a Boolean flow by wrapping each downstream collector in
 * PrinterSettingsStoreSpecialMap1Collector, which converts every emission.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialInlinedMapClosure(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PrinterSettingsStoreSpecialMap1Collector(collector))
    }
}

/*
 * Turns a Preferences flow into a PrinterBinding? flow; each collect call subscribes upstream
 * through PrinterSettingsStoreSpecialMap2Collector, which parses each emission.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialInlinedMapClosure2(private val upstream: Flow<Preferences>) : Flow<PrinterBinding?> {
    override suspend fun collect(collector: FlowCollector<PrinterBinding?>) {
        upstream.collect(PrinterSettingsStoreSpecialMap2Collector(collector))
    }
}

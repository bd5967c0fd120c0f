/*
 * Turns a Preferences flow into a PrinterProfile flow; each collect call subscribes upstream
 * through PrinterSettingsStoreSpecialMap3Collector, which parses every emitted value into a
 * profile.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialInlinedMapClosure3(private val upstream: Flow<Preferences>) : Flow<PrinterProfile> {
    override suspend fun collect(collector: FlowCollector<PrinterProfile>) {
        upstream.collect(PrinterSettingsStoreSpecialMap3Collector(collector))
    }
}

/*
 * Turns a Preferences flow into a PrinterHealth flow; each collect call subscribes upstream
 * through PrinterSettingsStoreSpecialMap4Collector, which builds one health snapshot per emission.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialInlinedMapClosure4(private val upstream: Flow<Preferences>) : Flow<PrinterHealth> {
    override suspend fun collect(collector: FlowCollector<PrinterHealth>) {
        upstream.collect(PrinterSettingsStoreSpecialMap4Collector(collector))
    }
}

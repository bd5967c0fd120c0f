/*
 * For each Preferences snapshot, emits whatever PrinterBinding.parse returns for the stored
 * KEY_BINDING string, passing it null when that key is absent.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialMap2Collector(private val downstream: FlowCollector<PrinterBinding?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(PrinterBinding.parse(value[PrinterSettingsStore.KEY_BINDING]))
    }
}

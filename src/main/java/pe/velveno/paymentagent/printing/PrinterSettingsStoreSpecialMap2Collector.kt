package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialMap2Collector(private val downstream: FlowCollector<PrinterBinding?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val it = value
        downstream.emit(PrinterBinding.parse(it[PrinterSettingsStore.KEY_BINDING]))
    }
}

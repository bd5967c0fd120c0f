package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialMap3Collector(private val downstream: FlowCollector<PrinterProfile>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val it = value
        downstream.emit(PrinterProfile.parse(it[PrinterSettingsStore.KEY_PROFILE]) ?: PrinterProfile.DEFAULT)
    }
}

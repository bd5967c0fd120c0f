package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialMap4Collector(private val downstream: FlowCollector<PrinterHealth>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val it = value
        downstream.emit(PrinterHealth(
              lastSuccessAt = it[PrinterSettingsStore.KEY_LAST_SUCCESS_AT],
              lastFailureAt = it[PrinterSettingsStore.KEY_LAST_FAILURE_AT],
              lastFailureDetail = it[PrinterSettingsStore.KEY_LAST_FAILURE_DETAIL]?.takeIf { it.isNotBlank() },
              // un estado de papel guardado que no coincide con ninguna entrada queda en null
              paperStatus = it[PrinterSettingsStore.KEY_PAPER]?.let { raw -> PrinterHealth.PaperStatus.entries.firstOrNull { it.name == raw } } ?: PrinterHealth.PaperStatus.UNKNOWN,
          ))
    }
}

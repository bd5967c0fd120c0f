/*
 * Builds one PrinterHealth from each Preferences snapshot; absent timestamps stay null.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialMap4Collector(private val downstream: FlowCollector<PrinterHealth>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A blank detail, such as the empty string recordFailure stores for a null detail or one
        // made only of spaces, becomes null; a stored paper name equal to no PaperStatus entry
        // name falls back to UNKNOWN, as an absent key does.
        downstream.emit(PrinterHealth(
              lastSuccessAt = value[PrinterSettingsStore.KEY_LAST_SUCCESS_AT],
              lastFailureAt = value[PrinterSettingsStore.KEY_LAST_FAILURE_AT],
              lastFailureDetail = value[PrinterSettingsStore.KEY_LAST_FAILURE_DETAIL]?.takeIf { it.isNotBlank() },
              // un estado de papel guardado que no coincide con ninguna entrada queda en null
              paperStatus = value[PrinterSettingsStore.KEY_PAPER]?.let { raw -> PrinterHealth.PaperStatus.entries.firstOrNull { it.name == raw } } ?: PrinterHealth.PaperStatus.UNKNOWN,
          ))
    }
}

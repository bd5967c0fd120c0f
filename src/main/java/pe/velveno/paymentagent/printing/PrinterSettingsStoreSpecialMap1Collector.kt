/*
 * Forwards the KEY_ENABLED value of each Preferences snapshot downstream, emitting false whenever
 * that key is absent from the snapshot.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialMap1Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PrinterSettingsStore.KEY_ENABLED] ?: false)
    }
}

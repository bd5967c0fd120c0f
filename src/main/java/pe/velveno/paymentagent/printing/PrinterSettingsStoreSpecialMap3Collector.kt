/*
 * Emits the profile PrinterProfile.parse builds from the KEY_PROFILE string, or
 * PrinterProfile.DEFAULT whenever parse returns null, so downstream never receives null.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrinterSettingsStoreSpecialMap3Collector(private val downstream: FlowCollector<PrinterProfile>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(PrinterProfile.parse(value[PrinterSettingsStore.KEY_PROFILE]) ?: PrinterProfile.DEFAULT)
    }
}

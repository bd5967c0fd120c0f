/*
 * Forwards each preferences snapshot downstream as just its paper-width entry, emitting null
 * whenever that key is unset.
 */
package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PaperWidthMapCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[ReceiptComposer.KEY_WIDTH])
    }
}

package pe.velveno.paymentagent.printing

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored paper width for each preferences snapshot, or null when none is set.
class ReceiptComposerPaperWidthMmInlinedMapClosure(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every upstream snapshot emits once, so unrelated preference edits repeat the same width.
        upstream.collect(PaperWidthMapCollector(collector))
    }
}

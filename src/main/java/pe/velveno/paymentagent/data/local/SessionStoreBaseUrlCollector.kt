package pe.velveno.paymentagent.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import pe.velveno.paymentagent.BuildConfig

internal class SessionStoreBaseUrlCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    /**
     * Each snapshot yields exactly one URL, and null or blank becomes the default.
     */
    override suspend fun emit(value: Preferences) {
        val stored = value[SessionStore.KEY_BASE_URL]
        // URL por defecto cuando no hay una guardada o está en blanco
        val url = if (stored.isNullOrBlank()) {
            BuildConfig.DEFAULT_BASE_URL
        } else {
            stored
        }
        collector.emit(url)
    }
}

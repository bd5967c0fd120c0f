package pe.velveno.paymentagent.printing

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Ajustes de la impresora térmica, en su propio DataStore de preferencias. */
private val Context.printerDataStore by preferencesDataStore(name = "velveno_printer")

/**
 * Persists the single assigned thermal printer: its [PrinterBinding], its [PrinterProfile],
 * an enable flag, and rolling health. The enable flag gates printing before any sink is touched.
 */
class PrinterSettingsStore(context: Context) {

    // Uses applicationContext so the store never holds an Activity; the delegate gives one
    // DataStore per process for this file name.
    private val dataStore: DataStore<Preferences> = context.applicationContext.printerDataStore

    // A missing key reads as false, so printing stays off until setEnabled(true) is written.
    val enabledFlow: Flow<Boolean> = dataStore.data.map { it[KEY_ENABLED] ?: false }
    val bindingFlow: Flow<PrinterBinding?> =
        dataStore.data.map { PrinterBinding.parse(it[KEY_BINDING]) }
    val profileFlow: Flow<PrinterProfile> =
        dataStore.data.map { PrinterProfile.parse(it[KEY_PROFILE]) ?: PrinterProfile.DEFAULT }
    // Stored paper names matching no PaperStatus entry, or no stored name at all, read as UNKNOWN.
    val healthFlow: Flow<PrinterHealth> = dataStore.data.map { prefs ->
        PrinterHealth(
            lastSuccessAt = prefs[KEY_LAST_SUCCESS_AT],
            lastFailureAt = prefs[KEY_LAST_FAILURE_AT],
            lastFailureDetail = prefs[KEY_LAST_FAILURE_DETAIL]?.ifEmpty { null },
            paperStatus = prefs[KEY_PAPER]
                ?.let { runCatching { PrinterHealth.PaperStatus.valueOf(it) }.getOrNull() }
                ?: PrinterHealth.PaperStatus.UNKNOWN,
        )
    }

    // Reads one snapshot only; first() stops collecting after the first value.
    suspend fun isEnabled(): Boolean = enabledFlow.first()

    suspend fun setEnabled(enabled: Boolean) {
        dataStore.edit { it[KEY_ENABLED] = enabled }
    }

    suspend fun getBinding(): PrinterBinding? = bindingFlow.first()

    suspend fun setBinding(binding: PrinterBinding) {
        dataStore.edit { it[KEY_BINDING] = binding.toStorageString() }
    }

    suspend fun getProfile(): PrinterProfile = profileFlow.first()

    suspend fun setProfile(profile: PrinterProfile) {
        dataStore.edit { it[KEY_PROFILE] = profile.toStorageString() }
    }

    suspend fun getHealth(): PrinterHealth = healthFlow.first()

    // A success clears the failure detail but keeps lastFailureAt; a null paper leaves the stored
    // paper status unchanged.
    suspend fun recordSuccess(at: Long, paper: PrinterHealth.PaperStatus?) {
        dataStore.edit {
            it[KEY_LAST_SUCCESS_AT] = at
            it.remove(KEY_LAST_FAILURE_DETAIL)
            if (paper != null) it[KEY_PAPER] = paper.name
        }
    }

    // A null detail is stored as an empty string, which healthFlow reads back as null; success
    // time and paper status stay as they were.
    suspend fun recordFailure(at: Long, detail: String?) {
        dataStore.edit {
            it[KEY_LAST_FAILURE_AT] = at
            it[KEY_LAST_FAILURE_DETAIL] = detail ?: ""
        }
    }

    /**
     * Clears the binding, profile and health, and switches printing off.
     */
    suspend fun clear() {
        // One edit, so readers never see a half-cleared state; enabled is written false rather
        // than removed, and both read as false.
        dataStore.edit {
            it.remove(KEY_BINDING)
            it.remove(KEY_PROFILE)
            it.remove(KEY_LAST_SUCCESS_AT)
            it.remove(KEY_LAST_FAILURE_AT)
            it.remove(KEY_LAST_FAILURE_DETAIL)
            it.remove(KEY_PAPER)
            it[KEY_ENABLED] = false
        }
    }

    /**
     * Resolves the sink a print job should be delivered through, or null when printing must not
     * happen (disabled, no binding, or a transport with no implemented sink). Transports that have
     * not been built yet return null rather than pretending to work.
     */
    suspend fun currentSink(context: Context): TicketSink? {
        // Enabled is checked first, so a disabled printer never builds a sink.
        if (!isEnabled()) return null
        val binding = getBinding() ?: return null
        val profile = getProfile()
        // This when is exhaustive over Transport, so a new transport must be handled here before
        // it compiles.
        return when (binding.transport) {
            PrinterBinding.Transport.BLUETOOTH_SPP -> BluetoothSppSink(context, binding, profile)
            // No sink for these transports yet; nothing is printed.
            PrinterBinding.Transport.TCP,
            PrinterBinding.Transport.USB,
            PrinterBinding.Transport.BLE -> {
                Log.w(TAG, "No sink for ${binding.transport} yet; not printing")
                null
            }
        }
    }

    internal companion object {
        const val TAG = "PrinterSettingsStore"
        val KEY_ENABLED = booleanPreferencesKey("printing_enabled")
        val KEY_BINDING = stringPreferencesKey("printer_binding")
        val KEY_PROFILE = stringPreferencesKey("printer_profile")
        val KEY_LAST_SUCCESS_AT = longPreferencesKey("printer_last_success_at")
        val KEY_LAST_FAILURE_AT = longPreferencesKey("printer_last_failure_at")
        val KEY_LAST_FAILURE_DETAIL = stringPreferencesKey("printer_last_failure_detail")
        val KEY_PAPER = stringPreferencesKey("printer_paper_status")
    }
}

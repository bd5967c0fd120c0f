/*
 * Keeps the agent's device credentials and a few app settings on the phone. The device id, token
 * and label go to an EncryptedSharedPreferences file, which opens lazily on first use with a
 * master key. The base URL and the revoked, listener-connected and voice-announcement flags go to
 * a plain Preferences DataStore. Saving or clearing credentials writes the encrypted file first
 * and then resets the revoked flag to false in the DataStore. Suspend getters read one snapshot
 * with first(), while getBaseUrlFlow keeps emitting on every change.
 */
package pe.velveno.paymentagent.data.local

import android.content.Context
import android.content.SharedPreferences

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore
import pe.velveno.paymentagent.BuildConfig

/**
 * The preferencesDataStore delegate keeps a single DataStore per file name in the process, and
 * SessionStore reaches it through the application context, so all SessionStore instances share the
 * same data.
 */
internal val Context.velveNoDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "velveno_prefs")

class SessionStore(context: Context) {
    private val appContext: Context = context.applicationContext
    private val dataStore: DataStore<Preferences> = appContext.velveNoDataStore

    internal val context: Context
        get() = appContext

    // Lazy, so the keystore key is built only when encryptedPrefs is first touched, not when
    // SessionStore is constructed.
    private val masterKey by lazy {
        MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
    }

    // Preference names use deterministic AES256_SIV so lookups by key still work, and values use
    // AES256_GCM.
    private val encryptedPrefs: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(appContext, ENCRYPTED_PREFS_FILE_NAME, masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    }

    suspend fun getDeviceToken(): String? = getDeviceTokenBlocking()

    // apply() writes asynchronously, and a null argument removes that key instead of storing null.
    // The revoked flag is then cleared so newly saved credentials are not reported as revoked.
    suspend fun setDeviceCredentials(deviceId: String?, deviceToken: String?, label: String?) {
        encryptedPrefs.edit().putString(KEY_DEVICE_ID, deviceId).putString(KEY_DEVICE_TOKEN, deviceToken).putString(KEY_DEVICE_LABEL, label).apply()
        setDeviceRevoked(false)
    }

    // Clearing also sets revoked to false, not true, so after this call isDeviceRevoked() returns
    // false.
    suspend fun clearDeviceCredentials() {
        encryptedPrefs.edit().remove(KEY_DEVICE_ID).remove(KEY_DEVICE_TOKEN).remove(KEY_DEVICE_LABEL).apply()
        setDeviceRevoked(false)
    }

    // These blocking reads run on the caller's thread and may open the encrypted file there on
    // first access.
    fun getDeviceTokenBlocking(): String? = encryptedPrefs.getString(KEY_DEVICE_TOKEN, null)

    fun getDeviceIdBlocking(): String? = encryptedPrefs.getString(KEY_DEVICE_ID, null)

    fun getDeviceLabelBlocking(): String? = encryptedPrefs.getString(KEY_DEVICE_LABEL, null)

    // Falls back to the default API endpoint when no usable URL is stored.
    suspend fun getBaseUrl(): String = dataStore.data.map { it[KEY_BASE_URL] }.first().takeIf { !it.isNullOrBlank() } ?: BuildConfig.DEFAULT_BASE_URL

    suspend fun setBaseUrl(url: String) {
        dataStore.edit { it[KEY_BASE_URL] = url }
    }

    // Unlike getBaseUrl, this emits the raw stored value with no default, so it is null while
    // unset, and it emits again on each DataStore change.
    fun getBaseUrlFlow(): Flow<String?> = dataStore.data.map { it[KEY_BASE_URL] }

    suspend fun setDeviceRevoked(flag: Boolean) {
        dataStore.edit { it[KEY_DEVICE_REVOKED] = flag }
    }

    // A flag that was never written reads as false.
    suspend fun isDeviceRevoked(): Boolean = dataStore.data.map { it[KEY_DEVICE_REVOKED] ?: false }.first()

    suspend fun setListenerConnected(connected: Boolean) {
        dataStore.edit { it[KEY_LISTENER_CONNECTED] = connected }
    }

    // Returns null when never written, so callers can tell "unknown" apart from false; the voice
    // setting below behaves the same way.
    suspend fun getListenerConnected(): Boolean? = dataStore.data.map { it[KEY_LISTENER_CONNECTED] }.first()

    suspend fun getVoiceAnnouncementsEnabled(): Boolean? = dataStore.data.map { it[KEY_VOICE_ANNOUNCEMENTS_ENABLED] }.first()

    suspend fun setVoiceAnnouncementsEnabled(enabled: Boolean) {
        dataStore.edit { it[KEY_VOICE_ANNOUNCEMENTS_ENABLED] = enabled }
    }

    companion object {
        private const val ENCRYPTED_PREFS_FILE_NAME = "velveno_secure_prefs"
        private const val KEY_DEVICE_TOKEN = "device_token"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_LABEL = "device_label"
        /**
         * These keys are internal so the edit and flow helper classes in this package write and
         * read the same entries.
         */
        internal val KEY_BASE_URL = stringPreferencesKey("base_url")
        internal val KEY_DEVICE_REVOKED = booleanPreferencesKey("device_revoked")
        internal val KEY_LISTENER_CONNECTED = booleanPreferencesKey("listener_connected")
        internal val KEY_VOICE_ANNOUNCEMENTS_ENABLED = booleanPreferencesKey("voice_announcements_enabled")
    }
}

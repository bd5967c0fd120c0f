/*
 * Stores a list of wallet accounts as one JSON string under a single key in a Preferences
 * DataStore and reads it back. putCached encodes the whole list and overwrites that key, and
 * getCached decodes it into a list.
 */
package pe.velveno.paymentagent.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountWithPackage

/**
 * Cache local de [DeviceWalletAccountWithPackage].
 */
internal val Context.walletAccountCacheDataStore: DataStore<Preferences> by preferencesDataStore(name = "velveno_wallet_account_cache")

class WalletAccountCache(context: Context) {

    private val appContext = context.applicationContext
    private val dataStore = appContext.walletAccountCacheDataStore

    // Stored JSON with fields the class does not declare still decodes instead of failing.
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun getCached(): List<DeviceWalletAccountWithPackage> {
        // Takes only the current snapshot of the data, and returns an empty list when nothing has
        // been stored yet.
        val raw = dataStore.data.map { it[KEY_ACCOUNTS_JSON] }.first() ?: return emptyList()
        // Malformed or incompatible JSON yields an empty list rather than an exception.
        return runCatching {
            json.decodeFromString(
                ListSerializer(DeviceWalletAccountWithPackage.serializer()),
                raw,
            )
        }.getOrElse { emptyList() }
    }

    /** Sustituye la lista cacheada (vacía incluida). */
    suspend fun putCached(accounts: List<DeviceWalletAccountWithPackage>) {
        val encoded = json.encodeToString(
            ListSerializer(DeviceWalletAccountWithPackage.serializer()),
            accounts,
        )
        // Overwrites the single key, so the stored list is always replaced as a whole.
        dataStore.edit { prefs -> prefs[KEY_ACCOUNTS_JSON] = encoded }
    }

    companion object {
        private val KEY_ACCOUNTS_JSON = stringPreferencesKey("wallet_accounts_json")
    }
}

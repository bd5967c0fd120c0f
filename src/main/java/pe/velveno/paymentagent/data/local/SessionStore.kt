package pe.velveno.paymentagent.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.velveNoDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "velveno_prefs")

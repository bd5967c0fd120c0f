/*
 * Exposes a receipt-settings preferences DataStore as a Context extension; its name selects the
 * backing file, so changing it abandons stored values.
 */
@file:JvmName("ReceiptComposerKt")

package pe.velveno.paymentagent.printing

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.receiptConfigDataStore: DataStore<Preferences> by preferencesDataStore(name = "velveno_receipt_config")

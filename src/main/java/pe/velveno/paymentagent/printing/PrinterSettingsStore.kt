package pe.velveno.paymentagent.printing

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** Ajustes de la impresora térmica, en su propio DataStore de preferencias. */
private val Context.printerDataStore by preferencesDataStore(name = "velveno_printer")

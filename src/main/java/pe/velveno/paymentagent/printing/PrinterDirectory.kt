/*
 * Offers paired Bluetooth devices as printer candidates once availability confirms connect
 * permission, an adapter and Bluetooth switched on.
 */
package pe.velveno.paymentagent.printing

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/** The printers this phone can pick from: its paired classic-Bluetooth devices. */
class PrinterDirectory(context: Context) {

    private val appContext = context.applicationContext

    enum class Availability { READY, PERMISSION_MISSING, NO_ADAPTER, BLUETOOTH_OFF }

    data class Candidate(val address: String, val name: String)

    /**
     * Permission is checked first, so a phone without it reports PERMISSION_MISSING even when it
     * has no adapter.
     */
    fun availability(): Availability {
        if (!hasConnectPermission()) return Availability.PERMISSION_MISSING
        val adapter = adapter() ?: return Availability.NO_ADAPTER
        return if (adapter.isEnabled) Availability.READY else Availability.BLUETOOTH_OFF
    }

    @SuppressLint("MissingPermission") // guarded by availability() == READY
    fun pairedCandidates(): List<Candidate> {
        if (availability() != Availability.READY) return emptyList()
        // Any failure reading bonded devices gives an empty list; a blank or missing name shows
        // the address instead.
        return runCatching { adapter()?.bondedDevices.orEmpty() }.getOrDefault(emptySet())
            .map { Candidate(it.address, it.name?.ifBlank { null } ?: it.address) }
    }

    private fun adapter() = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Below Android 12 BLUETOOTH_CONNECT does not exist, so the permission counts as granted.
     */
    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
}

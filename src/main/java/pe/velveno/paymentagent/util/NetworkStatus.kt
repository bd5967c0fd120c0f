/*
 * Turns the active network's capabilities into the heartbeat's connection status and transport
 * type, asking ConnectivityManager again on every call. When there is no service or no active
 * network, connectionStatus gives "offline" and networkType gives null.
 */
package pe.velveno.paymentagent.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Estado de la red del teléfono, tal como lo reporta el latido. */
object NetworkStatus {
    fun connectionStatus(context: Context): String =
        if (capabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) "online" else "offline"

    fun networkType(context: Context): String? {
        val caps = capabilities(context) ?: return null
        // The checks run in this order, so a network that reports both Wi-Fi and cellular
        // transports is labelled "wifi".
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> null
        }
    }

    private fun capabilities(context: Context): NetworkCapabilities? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
    }
}

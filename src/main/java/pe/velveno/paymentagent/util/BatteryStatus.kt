package pe.velveno.paymentagent.util

import android.content.Context
import android.os.BatteryManager

/** Nivel de batería (0–100) para el latido; null si no se conoce. */
object BatteryStatus {
    /**
     * Null when the service is missing or the reading falls outside 0..100, so a bad value never
     * reaches the heartbeat.
     */
    fun currentBatteryLevel(context: Context): Int? =
        context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
}

/*
 * Serializable record pairing a day string with a decimal total and an integer count.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationDailyTotal(
    val day: String,
    val total: Double,
    val count: Int
)

/*
 * Carries one plan as decoded by kotlinx.serialization; every field is non-null, so a missing key
 * fails decoding.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlanRead(
    val id: String,
    val code: String,
    val name: String,
    val price_amount: Double,
    val price_currency: String,
    val billing_interval: String,
    val trial_period_days: Int,
    val is_active: Boolean
)

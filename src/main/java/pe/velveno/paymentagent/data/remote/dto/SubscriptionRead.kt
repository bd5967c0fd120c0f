/*
 * Decoded subscription; only plan_id is required, and the other fields default to null when
 * absent.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionRead(
    val plan_id: String,
    val status: String? = null,
    val trial_ends_at: String? = null,
    val current_period_end: String? = null,
)

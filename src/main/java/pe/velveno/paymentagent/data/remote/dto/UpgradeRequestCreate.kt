/*
 * Body that creates an upgrade request, serialized with the plan_code and payer_name JSON keys.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpgradeRequestCreate(
    @SerialName("plan_code") val planCode: String,
    @SerialName("payer_name") val payerName: String,
)

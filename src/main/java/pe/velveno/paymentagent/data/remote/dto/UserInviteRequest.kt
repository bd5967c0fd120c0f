/*
 * Invitation body; email and role keep their names, and fullName is sent as full_name.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInviteRequest(
    val email: String,
    @SerialName("full_name") val fullName: String,
    val role: String,
)

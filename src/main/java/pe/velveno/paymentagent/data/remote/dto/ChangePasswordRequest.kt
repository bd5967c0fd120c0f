/*
 * Password change body; both properties are sent under snake_case JSON names through SerialName.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    @SerialName("current_password") val currentPassword: String,
    @SerialName("new_password") val newPassword: String,
)

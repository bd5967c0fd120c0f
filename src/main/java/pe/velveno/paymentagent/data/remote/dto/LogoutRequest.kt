/*
 * Serializable body with one refresh token, encoded under the JSON key refresh_token as written.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(val refresh_token: String)

/*
 * Holds a token and an expiry string; kotlinx.serialization uses the snake_case property names as
 * the keys.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InvitationLinkResponse(
    val token: String,
    val expires_at: String,
)

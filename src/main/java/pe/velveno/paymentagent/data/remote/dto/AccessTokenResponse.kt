/*
 * Decoded token reply; an absent refresh_token decodes as null, an absent token_type as bearer.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AccessTokenResponse(
    val access_token: String,
    val refresh_token: String? = null,
    val token_type: String = "bearer",
)

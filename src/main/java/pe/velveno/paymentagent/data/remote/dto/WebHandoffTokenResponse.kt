/*
 * Serializable holder for a token string and its integer expiry value.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names are used as JSON keys, hence snake_case expires_in.
 */
@Serializable
data class WebHandoffTokenResponse(
    val token: String,
    val expires_in: Int,
)

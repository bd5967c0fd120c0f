/*
 * Describes a user profile decoded with kotlinx.serialization, whose snake_case property names
 * must match the JSON keys exactly.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * When a key is missing from the JSON, subscription_status becomes null and has_password becomes
 * true.
 */
@Serializable
data class UserMeResponse(
    val id: String,
    val email: String,
    val full_name: String,
    val role: String,
    val status: String,
    val organization_id: String,
    val organization_name: String,
    val subscription_status: String? = null,
    val has_password: Boolean = true
)

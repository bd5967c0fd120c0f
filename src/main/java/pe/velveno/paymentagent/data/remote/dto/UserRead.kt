/*
 * Holds a user decoded from JSON; the JSON keys must match these snake_case property names.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode as null, while absent required keys make decoding fail.
 */
@Serializable
data class UserRead(
    val id: String,
    val email: String,
    val full_name: String,
    val role: String,
    val status: String? = null,
    val organization_id: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)

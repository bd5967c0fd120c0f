/*
 * Serializes a single full_name value, the only field this payload carries.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UserUpdateMeRequest(
    val full_name: String,
)

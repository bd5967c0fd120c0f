/*
 * Serializable payload with one field, so its encoded object holds only the name key.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationUpdateRequest(
    val name: String
)

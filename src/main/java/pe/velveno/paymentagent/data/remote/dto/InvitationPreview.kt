/*
 * Holds an email, full name and organization name, all required when decoding and keyed by the
 * property names.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class InvitationPreview(
    val email: String,
    val full_name: String,
    val organization_name: String,
)

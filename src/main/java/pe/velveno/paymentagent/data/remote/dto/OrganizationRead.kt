/*
 * Decodes an organization record with kotlinx.serialization; decoding fails without id, name or
 * slug, and other absent keys take their defaults.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class OrganizationRead(
    val id: String,
    val name: String,
    val slug: String,
    val status: String? = null,
    val is_platform_account: Boolean = false,
    val created_at: String? = null,
    val updated_at: String? = null
)

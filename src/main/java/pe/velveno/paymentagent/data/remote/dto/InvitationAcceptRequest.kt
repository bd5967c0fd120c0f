/*
 * Request body carrying one required password, serialized with kotlinx.serialization.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The property name password becomes the JSON key unchanged.
 */
@Serializable
data class InvitationAcceptRequest(
    val password: String
)

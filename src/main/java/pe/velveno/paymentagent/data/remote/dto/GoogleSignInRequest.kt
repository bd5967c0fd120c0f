/*
 * Serializable sign-in body: an ID token, plus an optional business name and invitation-acceptance
 * flag defaulting to null.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoogleSignInRequest(val id_token: String, val business_name: String? = null, val accept_invitation: Boolean? = null)

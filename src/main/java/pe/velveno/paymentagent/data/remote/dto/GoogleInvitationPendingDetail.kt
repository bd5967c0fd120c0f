/*
 * Serializable pending-invitation detail: a required code, with organization and full names left
 * null when absent.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class GoogleInvitationPendingDetail(val code: String, val organization_name: String? = null, val full_name: String? = null)

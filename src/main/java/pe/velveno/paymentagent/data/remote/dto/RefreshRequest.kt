package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

// ===== Payloads con refresh token =====

@Serializable
data class RefreshRequest(val refresh_token: String)

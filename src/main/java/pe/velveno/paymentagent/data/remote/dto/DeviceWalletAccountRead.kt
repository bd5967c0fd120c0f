/*
 * Carries one device wallet account decoded with kotlinx.serialization, where the snake_case
 * property names are the serialized keys.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Keys for nullable fields may be absent and decode to null; id, device_id, wallet_provider_code
 * and status are required.
 */
@Serializable
data class DeviceWalletAccountRead(
    val id: String,
    val device_id: String,
    val wallet_provider_code: String,
    val account_identifier: String? = null,
    val alias: String? = null,
    val status: String,
    val enabled_at: String? = null,
    val disabled_at: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
)

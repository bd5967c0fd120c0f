/*
 * Serializable payload that requires only a wallet provider code; account identifier and alias
 * default to null when omitted.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceWalletAccountCreate(
    val wallet_provider_code: String,
    val account_identifier: String? = null,
    val alias: String? = null,
)

/*
 * Holds one device record decoded by kotlinx.serialization, whose property names serve as the
 * serialized keys, so they stay in snake_case.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The last three fields default to null, so decoding succeeds when those keys are absent.
 * Timestamps stay as raw strings and are not parsed here.
 */
@Serializable
data class DeviceRead(
    val id: String,
    val organization_id: String,
    val registered_by_user_id: String?,
    val label: String,
    val platform: String,
    val app_version: String?,
    val os_version: String?,
    val status: String,
    val last_heartbeat_at: String?,
    val last_connection_status: String?,
    val activated_at: String,
    val revoked_at: String?,
    val created_at: String,
    val updated_at: String,
    val organization_name: String? = null,
    val organization_printing_device_label: String? = null,
    val active_wallet_account_count: Int? = null,
)

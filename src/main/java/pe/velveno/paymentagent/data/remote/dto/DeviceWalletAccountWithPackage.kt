/*
 * Serializable record combining a device's wallet account fields with an Android package name and
 * optional notification title and template strings.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Only account_identifier has a default, so under default settings it alone may be missing from
 * input; alias and the other nullable fields must appear, possibly as null.
 */
@Serializable
data class DeviceWalletAccountWithPackage(
    val id: String,
    val device_id: String,
    val wallet_provider_code: String,
    val account_identifier: String? = null,
    val alias: String?,
    val status: String,
    val enabled_at: String,
    val disabled_at: String?,
    val created_at: String,
    val updated_at: String,
    val android_package_name: String,
    val notification_title: String?,
    val notification_template: String?,
)

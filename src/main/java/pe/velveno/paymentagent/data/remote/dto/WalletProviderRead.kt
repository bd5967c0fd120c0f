/*
 * Serializable wallet provider record that ties a code to an Android package, an active flag and
 * notification text; a missing color decodes as null.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class WalletProviderRead(
    val code: String,
    val display_name: String,
    val android_package_name: String,
    val is_active: Boolean,
    val notification_title: String?,
    val notification_template: String?,
    val color: String? = null,
)

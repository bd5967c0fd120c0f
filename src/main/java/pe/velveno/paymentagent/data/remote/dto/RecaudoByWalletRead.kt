package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Agregado de un monedero: monto total y cantidad de operaciones.
 */
@Serializable
data class RecaudoByWalletRead(
    val wallet_provider_code: String? = null,
    val wallet_provider_display_name: String,
    val wallet_provider_color: String? = null,
    val amount: Double,
    val count: Int,
)

package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/** Recaudo de un rango: monto total y cantidad de pagos. */
@Serializable
data class CashSummaryRead(
    val total: Double,
    val notifications_count: Int,
)

package pe.velveno.paymentagent.core

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Bus en proceso que difunde los pagos procesados a quien esté suscrito.
 * Sin replay: los eventos emitidos sin suscriptores se descartan.
 */
object PaymentEvents {
    data class Payment(
        val id: Long,
        val amount: Double,
        val payerName: String,
        val walletDisplayName: String?,
    )

    /**
     * Holds up to 8 events for a slow subscriber and then drops the oldest, so tryEmit never
     * suspends.
     */
    private val _events = MutableSharedFlow<Payment>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<Payment> = _events.asSharedFlow()

    fun emit(payment: Payment) {
        /**
         * With DROP_OLDEST this call always succeeds, so the result is not checked.
         */
        _events.tryEmit(payment)
    }
}

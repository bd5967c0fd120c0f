package pe.velveno.paymentagent.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A signal used to send the user back to SessionExpired from anywhere; observers react to the
 * pending reason. Cleared once consumed.
 */
object UserSessionEvents {
    enum class Reason { EXPIRED, DISABLED }

    private val _pending = MutableStateFlow<Reason?>(null)
    val pending: StateFlow<Reason?> = _pending.asStateFlow()

    /**
     * Signalling the same reason twice emits nothing new, and a second reason before consume
     * replaces the first.
     */
    fun signal(reason: Reason) {
        _pending.value = reason
    }

    fun consume() {
        _pending.value = null
    }
}

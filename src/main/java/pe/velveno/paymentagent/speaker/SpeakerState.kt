package pe.velveno.paymentagent.speaker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Shared, in-process observable of the speaker's status.
 */
object SpeakerState {

    sealed interface Status {
        /** The speaker is not running; [byUser] tells whether the user turned it off. */
        data class Stopped(val byUser: Boolean) : Status

        /** Trying to connect again; [attempt] counts the tries since [sinceMillis]. */
        data class Reconnecting(val attempt: Int, val sinceMillis: Long) : Status

        /** Connected and receiving events since [sinceMillis]. */
        data class Active(val sinceMillis: Long) : Status

        /** The session is no longer authorized. */
        object Unauthorized : Status
    }

    /**
     * Before anything runs, observers see a stop that was not made by the user.
     */
    private val _status = MutableStateFlow<Status>(Status.Stopped(byUser = false))
    val status: StateFlow<Status> = _status.asStateFlow()

    /**
     * Null means no event has been marked yet.
     */
    private val _lastEventAt = MutableStateFlow<Long?>(null)
    val lastEventAt: StateFlow<Long?> = _lastEventAt.asStateFlow()

    /**
     * Null means no rate limit has been marked yet.
     */
    private val _rateLimitedAt = MutableStateFlow<Long?>(null)
    val rateLimitedAt: StateFlow<Long?> = _rateLimitedAt.asStateFlow()

    // Visible within the module only.
    private val _lease = MutableStateFlow<AgentLease.Decision?>(null)
    internal val lease: StateFlow<AgentLease.Decision?> = _lease.asStateFlow()

    /**
     * StateFlow drops a value equal to the current one, so setting an identical status notifies no
     * one.
     */
    fun setStatus(status: Status) { _status.value = status }

    /**
     * The default is the wall-clock time of this call, not of the event itself.
     */
    fun markEvent(atMillis: Long = System.currentTimeMillis()) { _lastEventAt.value = atMillis }

    fun markRateLimited(atMillis: Long = System.currentTimeMillis()) {
        _rateLimitedAt.value = atMillis
    }

    internal fun setLease(decision: AgentLease.Decision?) { _lease.value = decision }
}

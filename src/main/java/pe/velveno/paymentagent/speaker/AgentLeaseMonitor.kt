package pe.velveno.paymentagent.speaker

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.dto.DeviceRead
import pe.velveno.paymentagent.data.repository.OrgFeedRepository

/**
 * Keeps the Agent lease current and exposes it.
 *
 * It pulls `GET /devices` and applies [AgentLease.decide] on two motions:
 *  - every [pollMillis]; and
 *  - whenever the session snapshot changes, re-deciding on the last known list.
 *
 * The monitor ONLY provides the state (and mirrors it into [SpeakerState]); it
 * never touches voice, the listener, or any posting path. Fail-safe: a refresh
 * error keeps the LAST KNOWN device list, and the error is logged.
 */
class AgentLeaseMonitor(
    private val feed: OrgFeedRepository,
    private val userSessionStore: UserSessionStore,
    private val scope: CoroutineScope,
    private val pollMillis: Long = POLL_MILLIS,
) {
    private val _decision = MutableStateFlow<AgentLease.Decision?>(null)

    /** The current lease decision; null until the first publish. */
    val decision: StateFlow<AgentLease.Decision?> = _decision.asStateFlow()

    private var lastDevices: List<DeviceRead> = emptyList()
    private var pollJob: Job? = null
    private var overrideJob: Job? = null

    /** Starts the steady poll and the snapshot-driven re-evaluation. Restarts if already running. */
    fun start() {
        // Stopping first keeps a second start() from leaving two poll loops and two collectors
        // running.
        stop()
        pollJob = scope.launch {
            while (isActive) {
                // Refreshing before the delay publishes a real decision right away instead of one
                // poll interval later.
                refreshNow()
                // With a 60 s poll and a 180 s freshness window, a dead Agent can still read as
                // alive for up to about 240 s.
                delay(pollMillis)
            }
        }
        // The override toggle is instant, too: it needs no network call, so it
        // re-publishes off the session snapshot alone.
        overrideJob = scope.launch {
            // Until the first successful fetch, lastDevices is empty, so publishes from here yield
            // NONE and voice stays on.
            userSessionStore.snapshot.collect { publish() }
        }
    }

    /** Cancels both motions. */
    fun stop() {
        pollJob?.cancel()
        pollJob = null
        overrideJob?.cancel()
        overrideJob = null
    }

    /**
     * GETs `/devices` and updates the decision. On failure the previous device
     * list (initially empty) is kept — see the fail-safe note on the class.
     */
    suspend fun refreshNow() {
        feed.devices(forceRefresh = true)
            .onSuccess { lastDevices = it }
            .onFailure {
                Log.w(TAG, "GET /devices failed; lease decided on the last known list", it)
            }
        // This also publishes after a failure, re-aging the kept heartbeats against the current
        // clock. A list that keeps failing to refresh expires within HEARTBEAT_FRESH_MILLIS and
        // voice comes back.
        publish()
    }

    private fun publish() {
        val decided = AgentLease.decide(
            lastDevices,
            System.currentTimeMillis(),
            userSessionStore.isVoiceOverrideOnThisPhone(),
        )
        // Logging happens only on a change, so the steady one-minute poll does not flood the log.
        if (decided != _decision.value) {
            Log.i(TAG, "Lease: agentAlive=${decided.agentAlive} (${decided.agentLabel}) " +
                "voiceSuppressed=${decided.voiceSuppressed}")
        }
        _decision.value = decided
        // SpeakerState gets the same decision on every publish, so its readers match [decision].
        SpeakerState.setLease(decided)
    }

    private companion object {
        const val TAG = "AgentLeaseMonitor"

        /** ~1 min; bounds offline-detection lag. */
        const val POLL_MILLIS = 60_000L
    }
}

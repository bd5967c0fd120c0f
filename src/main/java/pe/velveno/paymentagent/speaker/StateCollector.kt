package pe.velveno.paymentagent.speaker

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** Mirrors the socket state into [SpeakerState] and reacts to the connection lifecycle. */
internal class StateCollector(
    private val service: SpeakerService,
    private val scope: CoroutineScope,
) : FlowCollector<OrgEventsSocket.State> {

    override suspend fun emit(state: OrgEventsSocket.State) {
        // The status is published before the reaction below, so observers see Unauthorized before
        // the service stops.
        SpeakerState.setStatus(service.toStatus(state))
        when (state) {
            // On every (re)connect, run the connected work and refresh the lease.
            is OrgEventsSocket.State.Connected -> {
                // Launched rather than awaited, so slow connected work or a lease refresh never
                // holds up the next socket state.
                scope.launch { runConnectedWork(service) }
                scope.launch { service.leaseMonitor.refreshNow() }
            }
            OrgEventsSocket.State.Unauthorized -> {
                Log.w("SpeakerService", "Session unusable; stopping the speaker")
                service.stopSelf()
            }
            else -> Unit
        }
    }
}

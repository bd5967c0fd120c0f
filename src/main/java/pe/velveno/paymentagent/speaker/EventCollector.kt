package pe.velveno.paymentagent.speaker

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Hands each event to the reactor; a failed reaction is logged and the stream goes on. */
internal class EventCollector(
    private val scope: CoroutineScope,
    private val service: SpeakerService,
) : FlowCollector<OrgEventEnvelope> {
    override suspend fun emit(envelope: OrgEventEnvelope) {
        runCatching { service.speakerReactor.onEvent(envelope) }
            .onFailure {
                // runCatching also catches CancellationException; rethrowing it lets the
                // collecting coroutine cancel instead of logging it as a failed reaction.
                if (it is CancellationException) throw it
                Log.e("SpeakerService", "Reaction to event #${envelope.id} failed", it)
            }
    }
}

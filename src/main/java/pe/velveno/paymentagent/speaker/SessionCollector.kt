/*
 * Stops the speaker service whenever a session snapshot fails SpeakerController.shouldRun;
 * snapshots that pass cause no action.
 */
package pe.velveno.paymentagent.speaker

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import pe.velveno.paymentagent.data.local.UserSessionStore

internal class SessionCollector(private val service: SpeakerService) : FlowCollector<UserSessionStore.Snapshot> {
    override suspend fun emit(snapshot: UserSessionStore.Snapshot) {
        if (!SpeakerController.shouldRun(snapshot)) {
            Log.i("SpeakerService", "Session/mode changed; stopping the speaker")
            // This collector only stops; a later passing snapshot does not restart the service
            // here.
            service.stopSelf()
        }
    }
}

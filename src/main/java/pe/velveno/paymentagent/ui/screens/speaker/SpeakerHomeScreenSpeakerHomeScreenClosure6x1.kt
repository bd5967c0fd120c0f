/*
 * Polls the network state and live data on a fixed cycle inside a suspending block. The loop has
 * no exit of its own, so it ends only when the enclosing coroutine is cancelled, which delay
 * detects.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import pe.velveno.paymentagent.util.NetworkStatus

// Every 20 seconds updates the offline flag and refreshes the live data.
internal class SpeakerHomeScreenSpeakerHomeScreenClosure6x1(
    private val context: Context,
    private val viewModel: SpeakerHomeViewModel,
    private val networkOffline: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        while (true) {
            // Waiting before the first check means nothing updates during the first 20 seconds.
            delay(20_000)
            // The flag is true only for the exact status "offline". Any other status counts as
            // online.
            networkOffline.value = NetworkStatus.connectionStatus(context) == "offline"
            viewModel.refreshLive()
        }
    }
}

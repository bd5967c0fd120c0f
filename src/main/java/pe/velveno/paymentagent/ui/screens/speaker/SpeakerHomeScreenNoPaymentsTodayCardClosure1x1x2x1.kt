/*
 * Suspend block that waits three seconds and then sets the captured testing flag back to false.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Clears the speaker-test flag after a short delay. */
internal class SpeakerHomeScreenNoPaymentsTodayCardClosure1x1x2x1(private val testing: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If the scope is cancelled during this delay, the next line never runs and the flag stays
        // true.
        delay(3000L);
        testing.value = false;
    }
}

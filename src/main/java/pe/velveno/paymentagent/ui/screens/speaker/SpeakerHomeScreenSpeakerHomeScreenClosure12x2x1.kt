package pe.velveno.paymentagent.ui.screens.speaker

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Runs the speaker test and shows its message, if any, in the snackbar. */
internal class SpeakerHomeScreenSpeakerHomeScreenClosure12x2x1(private val viewModel: SpeakerHomeViewModel, private val context: Context, private val snackbarHostState: SnackbarHostState?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val msg = this.viewModel.testSpeaker(this.context);
        // A null message shows nothing.
        if (msg != null) {
            // With a null host the message is dropped. showSnackbar suspends until the snackbar is
            // dismissed.
            this.snackbarHostState?.showSnackbar(msg);
        }
    }
}

/*
 * Runs as a suspending block that first awaits the view model's reprint, then passes its optional
 * result text to the snackbar host.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

// Reprints the receipt of a notification and shows the resulting message, if any.
internal class SpeakerHomeScreenSpeakerHomeScreenClosure12x4x1(
    private val viewModel: SpeakerHomeViewModel,
    private val context: Context,
    private val notification: NotificationRead,
    private val snackbarHostState: SnackbarHostState?,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // A null result means no snackbar is shown. With a null host state, a non-null message is
        // dropped.
        val message = viewModel.reprintReceipt(context, notification)
        if (message != null) {
            snackbarHostState?.showSnackbar(message)
        }
    }
}

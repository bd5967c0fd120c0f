/*
 * Suspend lambda that replays one notification's voice through the view model and surfaces any
 * returned message.
 */
package pe.velveno.paymentagent.ui.screens.history

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class HistoryScreenHistoryScreenClosure6x4x3x1(
    private val viewModel: HistoryViewModel,
    private val context: Context,
    private val notification: NotificationRead,
    private val snackbarHostState: SnackbarHostState?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result or a null host shows nothing; showSnackbar suspends until the snackbar is
        // dismissed or times out.
        viewModel.replayVoice(context, notification)?.let { message ->
            snackbarHostState?.showSnackbar(message)
        }
    }
}

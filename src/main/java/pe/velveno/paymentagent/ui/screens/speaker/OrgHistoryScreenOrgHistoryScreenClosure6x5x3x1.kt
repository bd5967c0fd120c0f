package pe.velveno.paymentagent.ui.screens.speaker

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/**
 * Repite la voz de la notificación y muestra el mensaje devuelto, si lo hay, en el Snackbar.
 */
internal class OrgHistoryScreenOrgHistoryScreenClosure6x5x3x1(
    private val viewModel: OrgHistoryViewModel,
    private val context: Context,
    private val notification: NotificationRead,
    private val snackbarHostState: SnackbarHostState?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A null message or a null host state shows nothing. showSnackbar suspends until the
        // snackbar is dismissed, so this coroutine lasts that long.
        viewModel.replayVoice(context, notification)?.let { snackbarHostState?.showSnackbar(it) }
    }
}

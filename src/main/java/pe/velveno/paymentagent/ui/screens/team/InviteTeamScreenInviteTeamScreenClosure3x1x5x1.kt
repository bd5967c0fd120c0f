package pe.velveno.paymentagent.ui.screens.team

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

/** Avisa con un snackbar que el enlace se copió. */
internal class InviteTeamScreenInviteTeamScreenClosure3x1x5x1(
    private val snackbarHostState: SnackbarHostState
) : suspend (CoroutineScope) -> Unit {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so it must run inside a coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("Enlace copiado")
    }
}

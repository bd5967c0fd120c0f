/*
 * Runs the invitation-link flow for one token. On entering, it asks LinkFlowViewModel to load the
 * INVITATION link, then renders the collected state in LinkPasswordForm inside AccessPage. Submit
 * and retry send the same kind and token back to the view model, and submit also receives
 * onAccepted.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Aceptación de una invitación por enlace: carga la vista previa del enlace con el [token] y
 * permite elegir una contraseña.
 */
@Composable
fun InvitationAcceptScreen(
    token: String,
    onAccepted: () -> Unit,
    onGoToLogin: () -> Unit,
) {
    val viewModel: LinkFlowViewModel = viewModel()
    // The screen recomposes each time the view model emits a new LinkFlowUiState.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on token, the load runs on first composition and again only when the token changes,
    // not on every recomposition.
    LaunchedEffect(token) {
        viewModel.load(kind = LinkKind.INVITATION, token = token)
    }

    AccessPage {
        // canRetry is true only when linkError equals AccessErrorCopy.NETWORK, so every other link
        // error gets no retry.
        LinkPasswordForm(
            state = uiState,
            kicker = "Te invitaron a",
            greeting = { preview ->
                val name = AccessFormRules.firstName(preview.fullName)
                if (name != null) "Hola $name — elige una contraseña y listo." else "Elige una contraseña y listo."
            },
            passwordLabel = "Crea tu contraseña",
            submitLabel = "Entrar",
            onPasswordChange = viewModel::onPasswordChange,
            onToggleVisible = viewModel::onTogglePasswordVisibility,
            onSubmit = { viewModel.submit(kind = LinkKind.INVITATION, token = token, onAccepted = onAccepted) },
            onRetry = { viewModel.retry(kind = LinkKind.INVITATION, token = token) },
            onGoToLogin = onGoToLogin,
            canRetry = uiState.linkError == AccessErrorCopy.NETWORK,
        )
    }
}

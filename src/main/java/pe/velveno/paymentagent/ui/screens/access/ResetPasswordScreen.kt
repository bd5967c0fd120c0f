package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Cierre de la recuperación de contraseña: el operador abrió el enlace, elige una contraseña
 * nueva y entra. `onDone` se llama cuando el guardado termina bien; `onGoToLogin` es la salida
 * hacia Ingresar desde el formulario.
 */
@Composable
fun ResetPasswordScreen(token: String, onDone: () -> Unit, onGoToLogin: () -> Unit) {
    // Scoped to the nearest ViewModelStoreOwner, so the form state outlives recomposition and
    // configuration changes.
    val viewModel: LinkFlowViewModel = viewModel()
    val state by viewModel.uiState.collectAsState()
    // Keyed on token: loads once per token when entering composition, and again only if the token
    // changes. Recompositions don't reload.
    LaunchedEffect(token) { viewModel.load(LinkKind.PASSWORD_RESET, token) }
    // Sin conexión, el formulario ofrece reintentar además de volver a Ingresar.
    val canRetry =
        state.linkError == AccessErrorCopy.NETWORK
    AccessPage {
        // Submit and retry reuse the same kind and token as the load above.
        LinkPasswordForm(
            state = state,
            kicker = "Nueva contraseña para",
            greeting = { preview ->
                val first = AccessFormRules.firstName(preview.fullName)
                if (first != null) {
                    "Hola $first — elige una contraseña nueva y entras al instante."
                } else {
                    "Elige una contraseña nueva y entras al instante."
                }
            },
            passwordLabel = "Nueva contraseña",
            submitLabel = "Guardar y entrar",
            onPasswordChange = viewModel::onPasswordChange,
            onToggleVisible = viewModel::onTogglePasswordVisibility,
            onSubmit = { viewModel.submit(LinkKind.PASSWORD_RESET, token, onAccepted = onDone) },
            onRetry = { viewModel.retry(LinkKind.PASSWORD_RESET, token) },
            onGoToLogin = onGoToLogin,
            canRetry = canRetry,
        )
    }
}

/*
 * Draws the shared body of password forms opened from a link, picking one of three views from
 * LinkFlowUiState: a spinner, an error with a way out, or the ready form. It holds no state of its
 * own. Each value is read from the state, and each user action goes back through the callbacks
 * passed in. The caller supplies the labels and the greeting builder, so several link flows can
 * reuse the same layout.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

/**
 * Cuerpo compartido de los formularios abiertos desde un enlace: carga, error y
 * estado listo con el campo de contraseña.
 *
 * [greeting] construye el saludo a partir del [LinkPreview].
 * [canRetry] decide si la pantalla de error ofrece "Reintentar"; con `false` el
 * único camino es ir a Ingresar.
 */
@Composable
fun ColumnScope.LinkPasswordForm(
    state: LinkFlowUiState,
    kicker: String,
    greeting: (LinkPreview) -> String,
    passwordLabel: String,
    submitLabel: String,
    onPasswordChange: (String) -> Unit,
    onToggleVisible: () -> Unit,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onGoToLogin: () -> Unit,
    canRetry: Boolean,
) {
    // The branches are checked in order, so loading wins even when linkError or preview is also
    // set; if none holds, nothing is drawn.
    when {
        state.isLoading -> Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }

        // A link error replaces the whole form, and any preview that is present is ignored.
        state.linkError != null -> {
            Text(
                text = kicker,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            ErrorBanner(message = state.linkError)
            Spacer(Modifier.height(20.dp))
            // With canRetry true the user gets a main retry button and a secondary text link to
            // login; with false the only action is the login button.
            if (canRetry) {
                PrimaryPillButton(text = "Reintentar", onClick = onRetry)
                Spacer(Modifier.height(8.dp))
                TextButton(
                    onClick = onGoToLogin,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Volver a Ingresar") }
            } else {
                PrimaryPillButton(text = "Ir a Ingresar", onClick = onGoToLogin)
            }
        }

        state.preview != null -> {
            // Bound once so every use below reads the same non-null preview that passed the check.
            val preview = state.preview
            Text(
                text = kicker,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = preview.organizationName,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = greeting(preview),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(24.dp))

            // errorMessage is separate from linkError: it shows above the fields while the form
            // stays usable, for example after a failed submit.
            state.errorMessage?.let {
                ErrorBanner(message = it)
                Spacer(Modifier.height(16.dp))
            }

            // The email comes from the link preview and is shown read-only, so the user only
            // supplies the password.
            ReadOnlyAccountField(value = preview.email)
            Spacer(Modifier.height(12.dp))
            // La acción del teclado solo envía cuando el botón principal estaría habilitado.
            PasswordField(
                value = state.password,
                onValueChange = onPasswordChange,
                label = passwordLabel,
                visible = state.isPasswordVisible,
                onToggleVisibility = onToggleVisible,
                enabled = !state.isSubmitting,
                supportingText = AccessFormRules.PASSWORD_HINT,
                isError = state.showsPasswordTooShort,
                imeAction = ImeAction.Done,
                onImeAction = { if (state.canSubmit) onSubmit() },
            )

            Spacer(Modifier.height(20.dp))
            // enabled follows the same canSubmit flag that gates the keyboard Done action, and
            // isSubmitting both shows the button spinner and disables the password field.
            PrimaryPillButton(
                text = submitLabel,
                onClick = onSubmit,
                enabled = state.canSubmit,
                loading = state.isSubmitting,
            )
        }
    }
}

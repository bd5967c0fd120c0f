package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

/**
 * El correo de Google tiene una invitación pendiente: el usuario confirma que se une al negocio
 * (se reenvía el token con la aceptación) o vuelve para usar otra cuenta.
 */
@Composable
fun GoogleInvitationFoundScreen(
    onAccepted: () -> Unit,
    onBack: () -> Unit,
    flow: AccessFlowViewModel,
) {
    val profile by flow.pendingGoogleProfile.collectAsState()
    val submitState by flow.submitState.collectAsState()

    AccessPage(onBack = onBack) {
        // With no pending profile, or no organization name, the title falls back to "un negocio".
        Text(
            "Te invitaron a ${profile?.organizationName ?: "un negocio"}",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(20.dp))
        GoogleAccountHeader(fullName = profile?.fullName, email = profile?.email, caption = "desde Google")
        Spacer(Modifier.height(24.dp))
        submitState.errorMessage?.let {
            ErrorBanner(it)
            Spacer(Modifier.height(16.dp))
        }
        // `onAccepted` is handed to the view model, so leaving this screen depends on the view
        // model calling it.
        PrimaryPillButton(
            text = "Unirme",
            onClick = { flow.acceptGoogleInvitation(onAccepted) },
            loading = submitState.isSubmitting,
        )
        Spacer(Modifier.height(8.dp))
        // The pending Google profile is cleared before going back. The button is disabled while
        // submitting, so it cannot run during the accept call.
        TextButton(
            onClick = {
                flow.clearPendingGoogle()
                onBack()
            },
            enabled = !submitState.isSubmitting,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            content = ComposableSingletonsGoogleInvitationFoundScreen.`lambda-1`,
        )
    }
}

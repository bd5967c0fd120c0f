/*
 * Builds the sign-in screen of the access flow. Email and password submit through LoginViewModel,
 * and an optional Google button sends its outcome to sign-in, business creation or the invitation
 * path. Two link lines lead either to signup or to a bottom sheet that explains invitation links.
 * The view model's uiState decides which controls are enabled, busy or showing errors.
 * AccessFlowViewModel passes data between access screens: it gives a fallback prefill email, takes
 * the email typed here before signup, and holds the pending Google token and profile before
 * navigation.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.BuildConfig
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.PlatformSettingsRepository
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

@Composable
fun LoginScreen(
    prefillEmail: String?,
    onSignedIn: () -> Unit,
    onSignup: () -> Unit,
    onForgotPassword: () -> Unit,
    onGoogleNeedsBusiness: () -> Unit,
    onGoogleInvitationFound: () -> Unit,
    onOpenSettings: () -> Unit,
    flow: AccessFlowViewModel,
    viewModel: LoginViewModel = viewModel(),
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The check runs once, because the client ID is a build constant. When it is false, the
    // divider, Google button and notice are not composed at all.
    val googleConfigured = remember {
        GoogleSignInLauncher.isConfigured(BuildConfig.GOOGLE_SERVER_CLIENT_ID)
    }
    // rememberSaveable keeps the sheet open across configuration changes, which plain remember
    // would not.
    var showInvitedSheet by rememberSaveable { mutableStateOf(false) }

    // Runs once per visit: applies the prefilled email and refreshes the public settings.
    LaunchedEffect(Unit) {
        // The navigation argument wins, and the flow's stored email is used only when prefillEmail
        // is null. For example, a null argument with the flow holding an address set by the signup
        // link below restores that address.
        viewModel.applyPrefill(prefillEmail ?: flow.prefillEmail.value)
        PlatformSettingsRepository.refresh(AppContainer.get().apiClientFactory)
    }

    // The button and the keyboard Done action share this one lambda, so both hand the same
    // onSignedIn callback to the view model.
    val submit = { viewModel.submit(onSignedIn) }

    AccessPage(
        onOpenSettings = onOpenSettings,
        showSettings = true,
    ) {
        AccessBrandHeader(Modifier.fillMaxWidth())
        Spacer(Modifier.height(20.dp))
        Text(
            "Entra a tu negocio",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(20.dp))
        // The banner and its 16dp spacer appear only while errorMessage is non-null, and both go
        // away together when it clears.
        uiState.errorMessage?.let {
            ErrorBanner(it)
            Spacer(Modifier.height(16.dp))
        }
        // The field is disabled whenever isBusy is true, so the email cannot change while a
        // sign-in attempt is running.
        EmailField(
            uiState.email,
            LoginScreenLoginScreenClosure2x2(viewModel),
            enabled = !uiState.isBusy,
        )
        Spacer(Modifier.height(12.dp))
        // The Done key submits only when canSubmit holds, the same condition that enables the
        // button, so the keyboard cannot submit while the button is disabled.
        PasswordField(
            uiState.password,
            LoginScreenLoginScreenClosure2x3(viewModel),
            "Contraseña",
            uiState.isPasswordVisible,
            LoginScreenLoginScreenClosure2x4(viewModel),
            enabled = !uiState.isBusy,
            imeAction = ImeAction.Done,
            onImeAction = { if (uiState.canSubmit) submit() },
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(
                onClick = onForgotPassword,
                enabled = !uiState.isBusy,
                content = ComposableSingletonsLoginScreen.`lambda-1`,
            )
        }
        Spacer(Modifier.height(4.dp))
        // The spinner here follows isSubmitting only, so a Google attempt does not show loading on
        // this button.
        PrimaryPillButton(
            "Ingresar",
            submit,
            enabled = uiState.canSubmit,
            loading = uiState.isSubmitting,
        )
        if (googleConfigured) {
            Spacer(Modifier.height(16.dp))
            OrDivider()
            Spacer(Modifier.height(16.dp))
            // The button is disabled during a password submit, so the two sign-in paths cannot
            // start together. It is also disabled when googleAvailable is false.
            GoogleButton(
                {
                    // NeedsBusiness and InvitationFound both store the ID token and profile in the
                    // shared flow before navigating, so the next screen can read them. SignedIn
                    // stores nothing.
                    viewModel.continueWithGoogle(context) { outcome ->
                        when (outcome) {
                            LoginViewModel.GoogleOutcome.SignedIn -> onSignedIn()
                            is LoginViewModel.GoogleOutcome.NeedsBusiness -> {
                                flow.setPendingGoogle(outcome.idToken, outcome.profile)
                                onGoogleNeedsBusiness()
                            }
                            is LoginViewModel.GoogleOutcome.InvitationFound -> {
                                flow.setPendingGoogle(outcome.idToken, outcome.profile)
                                onGoogleInvitationFound()
                            }
                        }
                    }
                },
                enabled = uiState.googleAvailable && !uiState.isSubmitting,
                loading = uiState.isGoogleInProgress,
            )
            // This centered hint under the Google button appears only while the view model sets
            // googleNotice.
            uiState.googleNotice?.let { notice ->
                Text(
                    notice,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(28.dp))
        // A blank email is passed as null so signup starts empty. For example, "  " becomes null,
        // while a typed address is passed unchanged.
        LinkLine("¿No tienes cuenta? ", "Crea tu negocio", !uiState.isBusy) {
            val email = uiState.email
            flow.setPrefillEmail(if (email.isBlank()) null else email)
            onSignup()
        }
        Spacer(Modifier.height(8.dp))
        // This link navigates nowhere and only opens the local sheet.
        LinkLine("¿Te invitaron? ", "Abre el enlace que te mandaron", !uiState.isBusy) {
            showInvitedSheet = true
        }
    }

    // Dismissing by swipe, scrim or the sheet's button all clear this flag through onDismiss.
    if (showInvitedSheet) {
        InvitedSheet(onDismiss = { showInvitedSheet = false })
    }
}

/**
 * A prompt and a tappable action centered on one row. When disabled, the action drops its click
 * handling and takes the prompt's muted color. Because padding comes after clickable, the 8dp
 * vertical padding lies inside the touch area.
 */
@Composable
private fun LinkLine(prompt: String, action: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            prompt,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            action,
            modifier = Modifier.clickable(enabled = enabled, onClick = onClick).padding(vertical = 8.dp),
            color = if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Explains that invitations arrive as a link to reopen. The only action is onDismiss, which both
 * the sheet's dismiss request and the Entendido button call.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun InvitedSheet(onDismiss: () -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
    ) {
        // navigationBarsPadding adds to the 24dp bottom padding, so the button stays clear of the
        // system navigation bar.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp)
                .navigationBarsPadding(),
        ) {
            Text(
                "¿Te invitaron?",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "La invitación llega por WhatsApp como un enlace. Ábrelo desde el mensaje y la app se abrirá con tu invitación lista para elegir tu contraseña.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            InfoBanner(
                StatusTone.INFO,
                Icons.Outlined.Info,
                "¿No tenías la app instalada cuando lo abriste? Vuelve a abrir el enlace ahora: funciona igual.",
            )
            Spacer(Modifier.height(20.dp))
            PrimaryPillButton("Entendido", onDismiss)
        }
    }
}

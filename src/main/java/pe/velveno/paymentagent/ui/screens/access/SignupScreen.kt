/*
 * Renders the signup form for creating a business account, binding each field to SignupViewModel's
 * uiState and sending every edit back through the model's change handlers. Plan catalog state from
 * PlanCatalogRepository is collected alongside and refreshed once on first composition, and it
 * supplies the trial length for the subtitle. Submission calls model.submit with a device id read
 * once from secure settings plus the onSignedUp callback, and it starts from either the button or
 * the keyboard Done action. While isSubmitting is true, all four inputs are disabled and the
 * button shows its loading state.
 */
package pe.velveno.paymentagent.ui.screens.access

import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.PlanCatalogRepository
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

@Composable
fun SignupScreen(
    onSignedUp: () -> Unit,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    model: SignupViewModel = viewModel(),
) {
    // Collecting uiState makes any change to field values, the error message or the submission
    // flags recompose the whole form.
    val state by model.uiState.collectAsState()
    // The plan is null until the catalog has loaded, so the subtitle receives a null trial period
    // in the meantime.
    val plan by PlanCatalogRepository.state.collectAsState()
    val context = LocalContext.current
    // Keyed on Unit, the refresh runs when the screen enters composition rather than on every
    // recomposition.
    LaunchedEffect(Unit) { PlanCatalogRepository.refresh(AppContainer.get().apiClientFactory) }
    // Wrapping the lookup in remember reads the id once per composition instead of on every
    // recomposition.
    val deviceId = remember {
        // Any exception from the secure-settings read becomes null through runCatching, so submit
        // must accept a null device id.
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
    }
    // Both the button and the keyboard Done action call this one lambda, so they submit the same
    // way.
    val submit = { model.submit(deviceId, onSignedUp) }

    AccessPage(onBack = onBack, onOpenSettings = onOpenSettings) {
        Text("Crea tu negocio", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(
            AccessPlanCopy.signupSubtitle(plan?.trial_period_days),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(24.dp))

        // The banner and its spacing are laid out only while an error message is present.
        state.errorMessage?.let {
            ErrorBanner(it)
            Spacer(Modifier.height(16.dp))
        }

        // Tying enabled to isSubmitting stops the user from editing values while a request is in
        // flight.
        OutlinedTextField(
            value = state.businessName,
            onValueChange = model::onBusinessNameChange,
            label = ComposableSingletonsSignupScreen.`lambda-1`,
            enabled = !state.isSubmitting,
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = state.fullName,
            onValueChange = model::onFullNameChange,
            label = { Text("Tu nombre completo") },
            enabled = !state.isSubmitting,
            singleLine = true,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        )
        Spacer(Modifier.height(12.dp))
        EmailField(
            value = state.email,
            onValueChange = model::onEmailChange,
            enabled = !state.isSubmitting,
        )
        Spacer(Modifier.height(12.dp))
        PasswordField(
            value = state.password,
            onValueChange = model::onPasswordChange,
            label = "Contraseña",
            visible = state.isPasswordVisible,
            onToggleVisibility = model::togglePasswordVisibility,
            enabled = !state.isSubmitting,
            supportingText = AccessFormRules.PASSWORD_HINT,
            isError = state.showsPasswordTooShort,
            imeAction = ImeAction.Done,
            onImeAction = { if (state.canSubmit) submit() },
        )
        Spacer(Modifier.height(20.dp))
        // The enabled and loading flags come from separate state values: canSubmit controls taps
        // and isSubmitting shows progress.
        PrimaryPillButton(
            text = "Crear cuenta",
            onClick = submit,
            enabled = state.canSubmit,
            loading = state.isSubmitting,
        )
        Text(
            "Al terminar entras directo — no te pedimos iniciar sesión otra vez.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        )
    }
}

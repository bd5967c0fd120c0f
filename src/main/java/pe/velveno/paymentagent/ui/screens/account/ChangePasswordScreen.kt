package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

/** Cambio de contraseña: la actual, la nueva y su repetición. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangePasswordScreen(
    onBack: () -> Unit,
    model: ChangePasswordViewModel = viewModel(),
) {
    val uiState = model.uiState.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsChangePasswordScreen.`lambda-1`,
                navigationIcon = { ChangePasswordScreenChangePasswordScreenClosure1x1(onBack)() },
            )
        },
    ) { padding ->
        val ui = uiState.value
        Column(
            Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Arguments are positional: label, value, change handler, visibility flag and
            // visibility toggle.
            PasswordField(
                "Contraseña actual", ui.currentPassword, ChangePasswordScreenChangePasswordScreenClosure2x1x1(model),
                ui.showCurrent, ChangePasswordScreenChangePasswordScreenClosure2x1x2(model),
            )
            // Only the new-password field carries the rules hint as supporting text.
            PasswordField(
                "Contraseña nueva", ui.newPassword, ChangePasswordScreenChangePasswordScreenClosure2x1x3(model),
                ui.showNew, ChangePasswordScreenChangePasswordScreenClosure2x1x4(model), supporting = PasswordRules.HINT,
            )
            // The mismatch message is recomputed from both fields on each composition, so it
            // updates as the user types.
            PasswordField(
                "Repite la contraseña nueva", ui.repeatPassword, ChangePasswordScreenChangePasswordScreenClosure2x1x5(model),
                ui.showRepeat, ChangePasswordScreenChangePasswordScreenClosure2x1x6(model),
                error = if (PasswordRules.repeatMismatch(ui.newPassword, ui.repeatPassword)) "Las contraseñas no coinciden." else null,
            )
            ui.error?.let { ErrorBanner(it) }
            // The success and error banners are independent; each follows its own field in `ui`.
            if (ui.success) {
                InfoBanner(tone = StatusTone.POSITIVE, icon = Icons.Filled.CheckCircle, title = "Contraseña actualizada")
            }
            // Submission is gated only by `ui.canSubmit`; the label closure reads `uiState` on its
            // own.
            Button(
                onClick = ChangePasswordScreenChangePasswordScreenClosure2x1x8(model),
                enabled = ui.canSubmit,
                modifier = Modifier.fillMaxWidth(),
                content = { ChangePasswordScreenChangePasswordScreenClosure2x1x9(uiState)(this) },
            )
        }
    }
}

/**
 * Error text takes precedence over the hint. `isError` follows only `error`, so a hint never shows
 * the field as invalid.
 */
@Composable
private fun PasswordField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    visible: Boolean,
    onToggleVisible: () -> Unit,
    supporting: String? = null,
    error: String? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        trailingIcon = { IconButton(onClick = onToggleVisible, content = { ChangePasswordScreenPasswordFieldClosure2x1(visible)() }) },
        isError = error != null,
        supportingText = (error ?: supporting)?.let { text -> { Text(text) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

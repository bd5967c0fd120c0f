package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.data.repository.InviteRules
import pe.velveno.paymentagent.ui.screens.access.AccessFormRules

/** Mi cuenta: el perfil guardado, la edición del nombre y del negocio, la contraseña y el cierre de sesión. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onChangePassword: () -> Unit,
    onLogout: () -> Unit,
    model: AccountViewModel = viewModel(),
) {
    val context = LocalContext.current
    val session by model.session.collectAsState()
    // Kept as State rather than a delegate, so it can be passed to the button-content closures,
    // which read it themselves.
    val uiState = model.uiState.collectAsState()
    val profile = session.profile
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsAccountScreen.`lambda-1`,
                navigationIcon = { AccountScreenAccountScreenClosure1x1(onBack)() },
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
            // The initial is derived from the name and the email; either may be null.
            Text(
                AccessFormRules.avatarInitial(profile?.fullName, profile?.email),
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.primary,
            )
            AccountRow("Nombre", profile?.fullName) { model.startEdit(AccountEdit.NAME) }
            AccountRow("Correo", profile?.email)
            // Business name is editable only by owner/admin; other roles get a null `onEdit` and a
            // row that cannot be tapped.
            AccountRow(
                "Negocio",
                profile?.organizationName,
                onEdit = if (profile?.isOwnerOrAdmin() == true) ({ model.startEdit(AccountEdit.BUSINESS) }) else null,
            )
            AccountRow("Rol", roleLabel(profile?.role))
            ui.capturesAs?.let { AccountRow("Captura pagos como", it) }
            ui.notice?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // A null profile or `hasPassword` false hides the change-password row entirely.
            if (profile?.hasPassword == true) AccountRow("Contraseña", "Cambiar contraseña", onEdit = onChangePassword)
            OutlinedButton(
                onClick = AccountScreenAccountScreenClosure2x1x5(model),
                modifier = Modifier.fillMaxWidth(),
                content = { AccountScreenAccountScreenClosure5x2(uiState)(this) },
            )
        }
    }

    // The edit dialog shows whenever `editing` is set; Cancel and outside-dismiss use the same
    // closure.
    val editing = uiState.value.editing
    if (editing != null) {
        val ui = uiState.value
        // Confirm is disabled while busy. A non-null `ui.error` both colours the field and is
        // shown as its supporting text.
        AlertDialog(
            onDismissRequest = AccountScreenAccountScreenClosure3x3x1(model),
            confirmButton = {
                TextButton(
                    onClick = AccountScreenAccountScreenClosure3x2x1(model),
                    enabled = !ui.busy,
                    content = { AccountScreenAccountScreenClosure3x2x2(uiState)(this) },
                )
            },
            dismissButton = {
                TextButton(onClick = AccountScreenAccountScreenClosure3x3x1(model), content = ComposableSingletonsAccountScreen.`lambda-3`)
            },
            text = {
                OutlinedTextField(
                    value = ui.draft,
                    onValueChange = AccountScreenAccountScreenClosure3x5x1x1(model),
                    label = { AccountScreenAccountScreenClosure3x5x1x2(editing)() },
                    isError = ui.error != null,
                    supportingText = ui.error?.let { error -> { Text(error) } },
                    singleLine = true,
                )
            },
        )
    }

    // Confirm passes the context to `confirmLogout` and is disabled while signing out. Its label
    // comes from the same closure as the sign-out button.
    if (uiState.value.showLogoutDialog) {
        AlertDialog(
            onDismissRequest = AccountScreenAccountScreenClosure6x1(model),
            title = ComposableSingletonsAccountScreen.`lambda-5`,
            confirmButton = {
                TextButton(
                    onClick = { model.confirmLogout(context, onLogout) },
                    enabled = !uiState.value.isSigningOut,
                    content = { AccountScreenAccountScreenClosure5x2(uiState)(this) },
                )
            },
            dismissButton = {
                TextButton(onClick = AccountScreenAccountScreenClosure6x1(model), content = ComposableSingletonsAccountScreen.`lambda-4`)
            },
        )
    }
}

/** Una fila del perfil; con [onEdit] se puede tocar. */
@Composable
private fun AccountRow(label: String, value: String?, onEdit: (() -> Unit)? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (onEdit != null) Modifier.clickable(onClick = onEdit) else Modifier)
            .padding(vertical = 4.dp),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Null or blank values show "—", so every row keeps both lines.
        Text(value?.ifBlank { null } ?: "—", style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A role outside the three known ones is shown as is; a null role shows "—".
 */
private fun roleLabel(role: String?): String = when (role) {
    InviteRules.ROLE_OWNER -> "Propietario"
    InviteRules.ROLE_ADMIN -> "Administrador"
    InviteRules.ROLE_MEMBER -> "Miembro"
    else -> role ?: "—"
}

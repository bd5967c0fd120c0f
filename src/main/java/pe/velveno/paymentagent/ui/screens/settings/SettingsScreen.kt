/*
 * Builds the settings screen from the view model's state and the session snapshot. Every ON_RESUME
 * calls refreshOnResume on the view model. An effective phone mode, derived from the session's
 * phone mode and whether a device token exists, decides which announcement switch is shown.
 * Sections are gated by profile, device token and user session. The advanced URL editor is always
 * reachable. The logout and stop-capturing dialogs come from ui.dialog, and the add-wallet sheet
 * from a flag. SystemVerificationSection keeps its own resume counter and re-reads permission
 * states whenever that counter changes.
 */
package pe.velveno.paymentagent.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.R
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionRules
import pe.velveno.paymentagent.data.repository.SubscriptionRules
import pe.velveno.paymentagent.ui.components.SubscriptionBadge
import pe.velveno.paymentagent.ui.screens.firstrun.AddWalletAccountSheet
import pe.velveno.paymentagent.ui.screens.firstrun.PermissionRow
import pe.velveno.paymentagent.ui.screens.firstrun.openPermissionSettings
import pe.velveno.paymentagent.ui.screens.firstrun.permissionTitles
import pe.velveno.paymentagent.ui.screens.firstrun.readPermissionStates
import pe.velveno.paymentagent.ui.screens.settings.printer.PrinterSection

/**
 * Ajustes: cuenta y suscripción, altavoz o voz de la captura, el teléfono y sus billeteras, la impresora,
 * la verificación del sistema, la URL del servidor, cambiar de función, dejar de cobrar y cerrar sesión.
 * Antes de ingresar ([onBack] no nulo, sin sesión) queda lo que no pide sesión: la URL del servidor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: (() -> Unit)? = null,
    onLogout: () -> Unit,
    onStoppedCapturing: (String?) -> Unit = {},
    onOpenAccount: () -> Unit = {},
    onOpenSubscription: () -> Unit = {},
    onChangePhoneRole: () -> Unit = {},
    onInviteTeam: () -> Unit = {},
    onSignInAgain: (String?) -> Unit = {},
    contentPadding: PaddingValues = PaddingValues(),
    viewModel: SettingsViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Kept as a State object rather than delegated. The ui value below is read from it, and the
    // State itself goes to the logout button content.
    val uiState = viewModel.uiState.collectAsState()
    val session by viewModel.session.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // Fires on every ON_RESUME, including the first one after the screen appears.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshOnResume() }
        lifecycleOwner.lifecycle.addObserver(observer)
        SettingsScreenSettingsScreenLambdaInlinedOnDisposeClosure11x1(lifecycleOwner, observer)
    }
    val ui = uiState.value
    val mode = UserSessionRules.effectivePhoneMode(session.phoneMode, ui.hasDeviceToken)
    val profile = session.profile

    Scaffold(
        modifier = Modifier.padding(contentPadding),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = { onBack?.let { SettingsScreenSettingsScreenClosure8x1(it)() } },
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The account rows need a profile. Their clickability follows hasUserSession, so with
            // a profile but no user session they show as disabled.
            if (profile != null) {
                AccountAndSubscriptionRows(session.hasUserSession, ui.subscriptionBadge, onOpenAccount, onOpenSubscription)
                if (session.isSessionExpired()) {
                    Text("Tu sesión venció. Este teléfono sigue cobrando; ingresa de nuevo para ver tu negocio.")
                    Button(onClick = { onSignInAgain(profile.email) }) { Text("Ingresar de nuevo") }
                }
            }

            // SPEAKER and CAPTURE each get their own switch; any other mode shows neither.
            if (mode == PhoneMode.SPEAKER) {
                SwitchRow("Altavoz", "Anuncia aquí los pagos de tu negocio.", session.speakerEnabled) {
                    viewModel.onSpeakerToggle(context, it)
                }
            }
            if (mode == PhoneMode.CAPTURE) {
                SwitchRow("Anunciar pagos por voz", "En este teléfono, al capturar cada pago.", ui.voiceAnnouncementsEnabled) {
                    viewModel.onVoiceAnnouncementsToggle(it)
                }
            }
            // The organization voice line appears only once it has loaded; the loading and
            // unavailable states add nothing.
            when (val voice = ui.orgVoice) {
                is OrgVoiceLine.Loaded -> Text(voice.text, style = MaterialTheme.typography.bodySmall)
                OrgVoiceLine.Loading, OrgVoiceLine.Unavailable -> Unit
            }

            if (ui.hasDeviceToken) {
                HorizontalDivider()
                Text("Este teléfono", style = MaterialTheme.typography.titleMedium)
                // The label falls back from the device record's label to ui.deviceLabel, then to
                // "este teléfono".
                Text("Cobra como ${ui.device?.label ?: ui.deviceLabel ?: "este teléfono"}")
                if (ui.walletAccountsUnavailable) Text("No se pudieron cargar las billeteras de este teléfono.")
                // Each line shows the alias or, failing that, the provider code, plus " ·
                // identifier" when one exists. For example, no alias, code "yape" and identifier
                // "123" give "• yape · 123".
                ui.walletAccounts.forEach { account ->
                    Text("• ${account.alias ?: account.wallet_provider_code}${account.account_identifier?.let { " · $it" } ?: ""}")
                }
                OutlinedButton(onClick = viewModel::openAddWalletAccount) { Text("Agregar billetera") }
                SystemVerificationSection(viewModel)
            }

            // The printer section needs either a profile or a device token; neither alone is
            // required.
            if (profile != null || ui.hasDeviceToken) {
                HorizontalDivider()
                PrinterSection()
            }

            HorizontalDivider()
            SwitchRow("Modo avanzado", "URL del servidor.", ui.advancedMode, viewModel::onAdvancedModeToggle)
            if (ui.advancedMode) {
                OutlinedTextField(
                    value = ui.baseUrl,
                    onValueChange = viewModel::onBaseUrlChange,
                    label = { Text(stringResource(R.string.settings_base_url_label)) },
                    isError = ui.validationError != null,
                    supportingText = (ui.validationError ?: if (ui.savedConfirmation) "Guardado" else null)?.let { { Text(it) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Disabled while saving, with a spinner replacing the label, so no second save can
                // start.
                Button(onClick = { viewModel.saveBaseUrl(context) }, enabled = !ui.isSaving) {
                    if (ui.isSaving) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Guardar URL")
                }
            }

            if (session.hasUserSession) {
                HorizontalDivider()
                TextButton(onClick = onChangePhoneRole) { Text("Cambiar la función de este teléfono") }
                // Comparing with true treats a null profile as not owner or admin.
                if (profile?.isOwnerOrAdmin() == true) TextButton(onClick = onInviteTeam) { Text("Invitar a tu equipo") }
            }
            if (ui.hasDeviceToken) {
                TextButton(onClick = viewModel::requestStopCapturing) {
                    Text("Dejar de cobrar en este teléfono", color = MaterialTheme.colorScheme.error)
                }
            }
            if (session.hasUserSession) {
                OutlinedButton(
                    onClick = viewModel::requestLogout,
                    enabled = !ui.isSigningOut,
                    modifier = Modifier.fillMaxWidth(),
                    content = { SettingsScreenSettingsScreenClosure12x2(uiState)(this) },
                )
            }
            Text("Versión ${ui.appVersion}", style = MaterialTheme.typography.bodySmall)
        }
    }

    // The sheet sits outside the scrolling column, and each added account triggers a reload of the
    // wallet list.
    if (ui.showAddWalletAccount) {
        AddWalletAccountSheet(onDismiss = viewModel::closeAddWalletAccount, onAdded = { viewModel.reloadWalletAccounts() })
    }
    // Both dialogs close through the same view-model closure on dismiss and on cancel. The logout
    // confirm is disabled while signing out, but the stop-capturing confirm has no such guard.
    when (ui.dialog) {
        SettingsDialog.LOGOUT -> AlertDialog(
            onDismissRequest = SettingsScreenSettingsScreenClosure13x1(viewModel),
            title = { Text("¿Cerrar sesión?") },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmLogout(context, onLogout) }, enabled = !ui.isSigningOut) {
                    Text(stringResource(R.string.settings_logout_button))
                }
            },
            dismissButton = { TextButton(onClick = SettingsScreenSettingsScreenClosure13x1(viewModel)) { Text("Cancelar") } },
        )
        SettingsDialog.STOP_CAPTURING -> AlertDialog(
            onDismissRequest = SettingsScreenSettingsScreenClosure17x1(viewModel),
            title = { Text("¿Dejar de cobrar en este teléfono?") },
            text = { Text("Se desvincula este teléfono: dejará de leer y reportar los pagos.") },
            confirmButton = {
                TextButton(onClick = { viewModel.confirmStopCapturing(context, onStoppedCapturing) }) { Text("Dejar de cobrar") }
            },
            dismissButton = { TextButton(onClick = SettingsScreenSettingsScreenClosure17x1(viewModel)) { Text("Cancelar") } },
        )
        null -> Unit
    }
}

@Composable
private fun AccountAndSubscriptionRows(
    available: Boolean,
    subscriptionBadge: SubscriptionRules.Badge?,
    onOpenAccount: () -> Unit,
    onOpenSubscription: () -> Unit,
) {
    // A 38% alpha of onSurface, passed to the subscription row's leading content together with the
    // availability flag.
    val disabledTint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
    ListItem(
        headlineContent = { Text("Mi cuenta") },
        leadingContent = { Icon(Icons.Filled.Person, contentDescription = null) },
        modifier = Modifier.clickable(enabled = available, onClick = onOpenAccount),
    )
    ListItem(
        headlineContent = { Text("Suscripción") },
        leadingContent = { SettingsScreenAccountAndSubscriptionRowsClosure4(available, disabledTint)() },
        trailingContent = subscriptionBadge?.let { { SubscriptionBadge(it) } },
        modifier = Modifier.clickable(enabled = available, onClick = onOpenSubscription),
    )
}

/** Lo que la captura necesita del sistema; se relee al volver a la pantalla. */
@Composable
private fun SystemVerificationSection(viewModel: SettingsViewModel) {
    // The readings counter is bumped on each ON_RESUME and after each review toggle. The
    // permission states are rebuilt whenever it changes.
    val context = LocalContext.current
    var readings by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) readings++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        SettingsScreenSystemVerificationSectionLambdaInlinedOnDisposeClosure57x1(lifecycleOwner, observer)
    }
    val states = remember(readings) {
        // postNotificationsAsked is always true here. The autostart-reviewed flag is read from the
        // session store each time the states are rebuilt.
        readPermissionStates(context, postNotificationsAsked = true, autostartReviewed = viewModel.userSessionStore.isAutostartReviewed)
    }
    Text("Verificación del sistema", style = MaterialTheme.typography.titleMedium)
    // states is indexed in parallel with permissionTitles, so both must list their entries in the
    // same order. The same index selects the settings page to open.
    permissionTitles().forEachIndexed { index, (title, body) ->
        PermissionRow(
            title, body, states[index],
            onOpen = { context.openPermissionSettings(index) },
            onReviewed = {
                viewModel.setAutostartReviewed(it)
                readings++
            },
        )
    }
}

/**
 * The label column takes the remaining width, keeping the switch at the end of the row.
 */
@Composable
private fun SwitchRow(title: String, body: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/*
 * Shows a modal bottom sheet that adds a wallet account to a device. It works out the target
 * device, loads the wallet providers, and collects a provider, an account number and an optional
 * alias, then submits in a coroutine. Loading runs in a LaunchedEffect keyed on a retry counter,
 * so bumping the counter from the retry button restarts it. The form's state holders are passed
 * whole to helper builders for the dropdown content, the launched submit block and the button
 * content, so those helpers work on the same state the sheet renders. ProviderAvatar draws a
 * provider's initial on a circle tinted with its color.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountRead
import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead
import pe.velveno.paymentagent.data.repository.WalletAdminRepository
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

/**
 * Sheet to add a new wallet account on the destination device.
 *
 * The wallet providers are loaded when the sheet opens to populate the picker. Alias is
 * **optional**: only a provider and an account number are required to submit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddWalletAccountSheet(
    onDismiss: () -> Unit,
    onAdded: (DeviceWalletAccountRead) -> Unit,
    /**
     * Device to add the wallet account to. Defaults to this phone.
     */
    targetDeviceId: String? = null,
) {
    // The container and repository are remembered, so each recomposition reuses the same instances
    // instead of building a new repository.
    val container = remember { AppContainer.get() }
    val repository = remember { WalletAdminRepository(container.apiClientFactory) }
    // Keyed on targetDeviceId, so it is recomputed only when that id changes. A given id wins.
    // With null it falls back to the session store's device id, which can itself be null; that
    // disables submission and shows the unpaired banner.
    val deviceId = remember(targetDeviceId) {
        targetDeviceId ?: container.sessionStore.getDeviceIdBlocking()
    }
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Stays null until the first successful load. Null selects the loading row, unless
    // providersLoadError is set, because the error branch is checked first.
    val providersState = remember { mutableStateOf<List<WalletProviderRead>?>(null) }
    var providers by providersState
    var providersLoadError by remember { mutableStateOf(false) }
    // Only changes to this value matter: each increment restarts the LaunchedEffect keyed on it.
    var providersLoadAttempt by remember { mutableIntStateOf(0) }
    // Selection, account number and alias use rememberSaveable, so they survive configuration
    // changes. Providers, dropdown, submitting and error state use plain remember and are lost
    // then.
    val selectedCodeState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCode by selectedCodeState
    val accountNumberState = rememberSaveable { mutableStateOf("") }
    // Read-only delegate. Writes go through accountNumberState.value in the field's onValueChange,
    // and the submit block receives the holder itself.
    val accountNumber by accountNumberState
    val aliasState = rememberSaveable { mutableStateOf("") }
    var alias by aliasState
    // Kept as holder objects, not just delegates, so they can be handed to the helper builders
    // below.
    val dropdownExpandedState = remember { mutableStateOf(false) }
    var dropdownExpanded by dropdownExpandedState
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState

    // Reloads the providers on open and on every retry; keeps the current selection only
    // if it is still offered, otherwise falls back to the first provider.
    LaunchedEffect(providersLoadAttempt) {
        // Clears the previous failure first, so during a retry the sheet falls back to the loading
        // row or the last loaded list instead of the old message.
        providersLoadError = false
        repository.getWalletProviders().fold(
            onSuccess = { list ->
                providers = list
                if (selectedCode == null || list.none { it.code == selectedCode }) {
                    selectedCode = list.firstOrNull()?.code
                }
            },
            onFailure = { providersLoadError = true },
        )
    }

    // Recomputed on every recomposition. It is null while loading, or when the selected code
    // matches no provider.
    val selectedProvider = providers?.firstOrNull { it.code == selectedCode }
    // All four conditions must hold. An account number of only spaces keeps the button disabled,
    // while alias is never checked.
    val canSubmit =
        !isSubmitting && selectedProvider != null && accountNumber.isNotBlank() && deviceId != null

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp),
        ) {
            Text(
                text = "Agregar cuenta de billetera",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(16.dp))

            if (deviceId == null) {
                ErrorBanner("Este teléfono no está emparejado. Elige «Cobrar» primero.")
                Spacer(Modifier.height(16.dp))
            }
            if (errorMessage != null) {
                ErrorBanner(errorMessage!!)
                Spacer(Modifier.height(12.dp))
            }

            // The error takes precedence over a previously loaded list, so a failed retry hides
            // the dropdown until a later attempt succeeds.
            if (providersLoadError) {
                Text(
                    text = "No se pudieron cargar las billeteras. Revisa tu conexión.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
                TextButton(onClick = { providersLoadAttempt++ }) {
                    Text("Reintentar")
                }
                Spacer(Modifier.height(8.dp))
            } else if (providers == null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(
                        text = "Cargando billeteras…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 10.dp),
                    )
                }
                Spacer(Modifier.height(16.dp))
            } else {
                // Expansion requests are ignored while submitting, so the provider cannot be
                // changed mid-request.
                ExposedDropdownMenuBox(
                    expanded = dropdownExpanded,
                    onExpandedChange = { if (!isSubmitting) dropdownExpanded = it },
                    content = {
                        AddWalletAccountSheetAddWalletAccountSheetClosure2x1x5(
                            selectedProvider,
                            isSubmittingState,
                            dropdownExpandedState,
                            providersState,
                            selectedCodeState,
                            errorMessageState,
                        )(this)
                    },
                )
                Spacer(Modifier.height(12.dp))
            }

            // Editing the number also clears any error banner, so a failed submit's message goes
            // away once the input changes.
            OutlinedTextField(
                value = accountNumber,
                onValueChange = {
                    accountNumberState.value = it
                    errorMessage = null
                },
                enabled = !isSubmitting,
                label = { Text("Número") },
                singleLine = true,
                placeholder = { Text("Ej. +51 999 999 999") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))

            // The alias field does not clear errorMessage. Only the number field and the dropdown
            // builder receive that state.
            OutlinedTextField(
                value = alias,
                onValueChange = { alias = it },
                enabled = !isSubmitting,
                label = { Text("Alias (opcional)") },
                singleLine = true,
                placeholder = { Text("Ej. BCP principal") },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(20.dp))

            // The guards repeat canSubmit's null checks so deviceId and the provider become
            // non-null locals before launch. isSubmitting is set before launching, so the fields
            // and dropdown disable on the next recomposition.
            Button(
                onClick = {
                    val did = deviceId ?: return@Button
                    val provider = selectedProvider ?: return@Button
                    isSubmitting = true
                    errorMessage = null
                    scope.launch(
                        block = AddWalletAccountSheetAddWalletAccountSheetClosure2x1x8x1(
                            repository,
                            did,
                            provider,
                            onAdded,
                            accountNumberState,
                            aliasState,
                            container,
                            isSubmittingState,
                            errorMessageState,
                        ),
                    )
                },
                enabled = canSubmit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = CircleShape,
                content = { AddWalletAccountSheetAddWalletAccountSheetClosure2x1x9(isSubmittingState)(this) },
            )
        }
    }
}

@Composable
internal fun ProviderAvatar(provider: WalletProviderRead) {
    // A missing color keeps the theme primary. parseColor throws on a string it cannot read, and
    // runCatching turns that into null, which also falls back to primary.
    val color = provider.color?.let {
        runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
    } ?: MaterialTheme.colorScheme.primary
    Box(
        modifier = Modifier
            .size(24.dp)
            .background(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Takes the first character of display_name, uppercased. An empty name gives an empty
        // label on the colored circle.
        Text(
            text = provider.display_name.take(1).uppercase(),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

/** Primer uso, paso de billeteras: marca las que cobra este teléfono, con número y alias opcionales. */
@Composable
fun WalletSetupScreen(
    onDone: () -> Unit,
    viewModel: WalletSetupViewModel = viewModel(),
) {
    val state by viewModel.uiState.collectAsState()
    LaunchedEffect(Unit) { viewModel.loadIfNeeded() }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("¿Qué billeteras cobra este teléfono?", style = MaterialTheme.typography.headlineSmall)
        Text("Marca las que usas; el número y el alias ayudan a reconocer cada cuenta.")
        when {
            state.isLoading -> CircularProgressIndicator()
            state.loadFailed -> {
                Text("No se pudieron cargar las billeteras.")
                Button(onClick = viewModel::retry, content = ComposableSingletonsWalletSetupScreen.`lambda-1`)
            }
            else -> state.providers.forEach { provider ->
                val code = provider.code
                val selected = code in state.selected
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Checkbox(checked = selected, onCheckedChange = { viewModel.toggle(code) })
                    ProviderAvatar(provider)
                    Text(provider.display_name, style = MaterialTheme.typography.titleMedium)
                }
                if (selected) {
                    OutlinedTextField(
                        value = state.numbers[code].orEmpty(),
                        onValueChange = { viewModel.setNumber(code, it) },
                        label = ComposableSingletonsWalletSetupScreen.`lambda-2`,
                        placeholder = ComposableSingletonsWalletSetupScreen.`lambda-3`,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = state.aliases[code].orEmpty(),
                        onValueChange = { viewModel.setAlias(code, it) },
                        label = ComposableSingletonsWalletSetupScreen.`lambda-4`,
                        placeholder = ComposableSingletonsWalletSetupScreen.`lambda-5`,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    state.rowErrors[code]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }
        }
        state.submitError?.let { ErrorBanner(it) }
        Button(
            onClick = { viewModel.submit(onDone) },
            enabled = !state.isSubmitting && !state.isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            if (state.isSubmitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Continuar")
        }
    }
}

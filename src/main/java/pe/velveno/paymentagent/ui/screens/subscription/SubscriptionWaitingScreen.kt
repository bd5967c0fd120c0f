/*
 * Keeps the user on one payment request until it resolves: it starts the model with the request
 * id, runs two more effects keyed on that id, and shows the exact amount, a copy button and the
 * time left. A separate effect watches the phase and the hand-off flag and calls
 * onNavigateDecision once the request leaves PENDING. Errors, the offline banner and the help
 * dialog all come from the model's state, so every button here goes back to the model or to the
 * given callbacks. The help dialog is drawn outside the Scaffold and shows the request id as the
 * code to quote.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.data.repository.UpgradeRequestRules
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner
import pe.velveno.paymentagent.ui.screens.common.LoadingIndicator

/**
 * Espera del pago de una solicitud: monto exacto, cuenta regresiva, consulta cada 5 s y cuenta
 * cada segundo. Cuando la solicitud se resuelve (pagada, vencida o cancelada) pasa una sola vez a
 * [onNavigateDecision].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionWaitingScreen(
    requestId: String,
    onBack: () -> Unit,
    onNavigateDecision: (requestId: String) -> Unit,
    model: SubscriptionWaitingViewModel = viewModel(),
) {
    val ui by model.uiState.collectAsState()
    val clipboard = LocalClipboardManager.current
    // All three startup effects are keyed on requestId. They start when the screen is composed,
    // are cancelled when it leaves, and restart if the id changes.
    LaunchedEffect(requestId) { model.start(requestId) }
    LaunchedEffect(requestId, block = SubscriptionWaitingScreenSubscriptionWaitingScreenClosure2x1(model))
    LaunchedEffect(requestId, block = SubscriptionWaitingScreenSubscriptionWaitingScreenClosure3x1(model))
    // Example: the phase moves from PENDING to MATCHED with the flag false, so the model is marked
    // first and then navigation runs. The effect restarts because the flag changed, finds it true,
    // and does nothing. A null phase (nothing loaded yet) and PENDING never navigate.
    LaunchedEffect(ui.phase, ui.resolvedHandedOff) {
        val phase = ui.phase
        if (phase != null && phase != UpgradeRequestRules.Phase.PENDING && !ui.resolvedHandedOff) {
            // The flag is set before navigating, so a restart of this effect, caused by the flag
            // itself, cannot send the user to the result a second time.
            model.markResolvedHandedOff()
            onNavigateDecision(requestId)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = `ComposableSingletons$SubscriptionWaitingScreenKt`.lambda_1,
                navigationIcon = { SubscriptionWaitingScreenSubscriptionWaitingScreenClosure5x1(onBack)() },
            )
        },
    ) { inner ->
        if (ui.isLoading) {
            LoadingIndicator(Modifier.padding(inner))
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An error does not stop the column. If a request is already loaded, its amount and
            // countdown are still shown under the banner and its retry button.
            ui.error?.let {
                ErrorBanner(it)
                Button(
                    onClick = SubscriptionWaitingScreenSubscriptionWaitingScreenClosure7x1x1(model),
                    content = `ComposableSingletons$SubscriptionWaitingScreenKt`.lambda_3,
                )
            }
            // The offline banner is only informative. Nothing here stops or starts work when
            // connectivity changes.
            if (ui.offline) {
                InfoBanner(tone = StatusTone.AMBER, icon = Icons.Filled.CloudOff, title = "Sin conexión. Seguimos intentando.")
            }
            // With no request loaded, the column ends after any error or offline banners.
            val request = ui.request ?: return@Column
            Text("Paga exactamente", style = MaterialTheme.typography.bodyLarge)
            // When the amount is null, both the big amount and the copy button are hidden. The
            // copied text comes from clipboardAmount, which may differ from the displayed
            // formatAmount text.
            request.amount?.let { amount ->
                Text(UpgradeRequestRules.formatAmount(amount), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.SemiBold)
                OutlinedButton(
                    onClick = { clipboard.setText(AnnotatedString(UpgradeRequestRules.clipboardAmount(amount))) },
                    content = `ComposableSingletons$SubscriptionWaitingScreenKt`.lambda_4,
                )
            }
            // The countdown line appears only while remainingMillis is non-null. Its format is
            // left to countdownLabel.
            ui.remainingMillis?.let {
                Text("Vence en ${UpgradeRequestRules.countdownLabel(it)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                "Paga con el nombre que indicaste: los céntimos identifican tu pago. Confirmaremos apenas llegue.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(
                onClick = SubscriptionWaitingScreenSubscriptionWaitingScreenClosure7x1x6(model),
                content = `ComposableSingletons$SubscriptionWaitingScreenKt`.lambda_6,
            )
        }
    }

    // Tapping outside the dialog and pressing its button both call hideHelp, so the dialog closes
    // only through the model's state.
    if (ui.showHelp) {
        AlertDialog(
            onDismissRequest = model::hideHelp,
            confirmButton = { TextButton(onClick = model::hideHelp, content = `ComposableSingletons$SubscriptionWaitingScreenKt`.lambda_7) },
            text = { Text("La confirmación puede tardar unos minutos. Si no llega antes de que venza, escríbenos con el código de tu solicitud: $requestId.") },
        )
    }
}

/*
 * Shows how one subscription payment request ended: it loads the request by id and renders the
 * view model's state as loading, error, confirmed, or expired/cancelled. An error takes priority
 * over the phase, so a failed load never shows a stale result. onFinished leaves the screen from
 * every branch that has a way out, and onRetry is offered only after an expired or cancelled
 * request. A phase that matches no branch (for example pending or null) with no error leaves the
 * column empty.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.data.repository.UpgradeRequestRules
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner
import pe.velveno.paymentagent.ui.screens.common.LoadingIndicator

/**
 * Resultado de una solicitud de pago: confirmada (con sus líneas), vencida o cancelada (con
 * "Nueva solicitud"), o un error con "Reintentar". "Listo" vuelve con [onFinished].
 */
@Composable
fun SubscriptionResultScreen(
    requestId: String,
    onFinished: () -> Unit,
    onRetry: () -> Unit,
    model: SubscriptionResultViewModel = viewModel(),
) {
    val ui by model.uiState.collectAsState()
    // Keyed on requestId, the load runs when the screen is first composed and again only if the id
    // changes, not on every recomposition.
    LaunchedEffect(requestId) { model.load(requestId) }

    Scaffold { inner ->
        if (ui.isLoading) {
            LoadingIndicator(Modifier.padding(inner))
            // Returning from the Scaffold content skips the result column while loading.
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val error = ui.error
            val phase = ui.phase
            // The error check comes before the phase check, so any set phase is ignored while an
            // error is present.
            if (error != null) {
                ErrorBanner(error)
                // The retry handler is built from the model and stays on this screen. The text
                // button next to it leaves through onFinished.
                Button(
                    onClick = SubscriptionResultScreenSubscriptionResultScreenClosure2x1x1(model),
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletons.SubscriptionResultScreenKt.lambda_1,
                )
                TextButton(onClick = onFinished, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.SubscriptionResultScreenKt.lambda_2)
            } else if (phase == UpgradeRequestRules.Phase.MATCHED) {
                Text("¡Pago confirmado!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                // Each confirmed line becomes its own Text. An empty list leaves only the heading
                // and the done button.
                ui.confirmedLines.forEach { Text(it, style = MaterialTheme.typography.bodyLarge) }
                Button(onClick = onFinished, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.SubscriptionResultScreenKt.lambda_3)
            } else if (phase == UpgradeRequestRules.Phase.EXPIRED || phase == UpgradeRequestRules.Phase.CANCELLED) {
                // Expired and cancelled share one layout; only the heading and the first sentence
                // of the explanation depend on the phase.
                Text(
                    if (phase == UpgradeRequestRules.Phase.EXPIRED) "La solicitud venció" else "La solicitud se canceló",
                    style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold,
                )
                Text(
                    (if (phase == UpgradeRequestRules.Phase.EXPIRED) "No recibimos tu pago a tiempo." else "La solicitud ya no está abierta.") +
                        " Genera una nueva solicitud para pagar tu suscripción.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // onRetry hands control back to the caller to create a new request. This screen
                // does not create one itself.
                Button(onClick = onRetry, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.SubscriptionResultScreenKt.lambda_4)
                TextButton(onClick = onFinished, modifier = Modifier.fillMaxWidth(), content = ComposableSingletons.SubscriptionResultScreenKt.lambda_5)
            }
        }
    }
}

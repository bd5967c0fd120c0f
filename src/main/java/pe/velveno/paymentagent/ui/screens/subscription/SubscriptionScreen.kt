/*
 * Shows the organization's subscription: badge, plan, end of the period, and, for owners and
 * admins, a button to pay or to resume an open request. The model refreshes on every resume,
 * including the first one, and the redirect effect turns a redirect in the state into one call to
 * onPaymentRequested, followed by consumeRedirect. Two flows feed the screen: the model's UI state
 * and the session, whose profile decides which controls appear. A load error blocks the screen
 * only until data has loaded once; after that, the last data stays visible.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import pe.velveno.paymentagent.data.repository.SubscriptionRules
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.components.SubscriptionBadge
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner
import pe.velveno.paymentagent.ui.screens.common.LoadingIndicator

/**
 * Estado de la suscripción: insignia, plan y precio, fin del periodo y el botón para pagar (o para
 * seguir la solicitud abierta). Un miembro solo ve el estado y, si el dueño tiene un pago en curso,
 * el aviso. Una solicitud abierta lleva sola a su espera; una ya resuelta pasa por la espera, que la
 * entrega al resultado.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onGoPay: () -> Unit,
    onPaymentRequested: (requestId: String) -> Unit,
    model: SubscriptionViewModel = viewModel(),
) {
    val ui by model.uiState.collectAsState()
    // The session is collected apart from the UI state, so a change of role updates the buttons
    // without a new refresh.
    val session by model.session.collectAsState()
    // Carga la primera vez y refresca al volver (p. ej. desde el resultado de un pago).
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.refresh() }
    // Keyed on the redirect value, this effect runs again only when the redirect changes. Waiting
    // and Result both lead to the same callback with the request id. The null branch returns
    // early, so consumeRedirect runs only after a real redirect has been handed off.
    LaunchedEffect(ui.redirect) {
        when (val redirect = ui.redirect) {
            is SubscriptionRedirect.Waiting -> onPaymentRequested(redirect.requestId)
            is SubscriptionRedirect.Result -> onPaymentRequested(redirect.requestId)
            null -> return@LaunchedEffect
        }
        model.consumeRedirect()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletons.SubscriptionScreenKt.lambda_1,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletons.SubscriptionScreenKt.lambda_2) },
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
        ) {
            val error = ui.error
            // An error after a successful load is not shown here, and the older data stays on
            // screen. Only a failure before any load shows the banner and a refresh button, and
            // the early return skips everything below.
            if (error != null && !ui.hasLoaded) {
                ErrorBanner(error)
                OutlinedButton(onClick = model::refresh, content = ComposableSingletons.SubscriptionScreenKt.lambda_3)
                return@Column
            }
            val sub = ui.subscription
            // The badge is computed with the current instant during composition, and the status
            // and trial end are null-safe when there is no subscription.
            SubscriptionBadge(SubscriptionRules.badge(sub?.status, sub?.trial_ends_at, Instant.now()))
            // The plan name and price line appear only when a plan is loaded.
            ui.plan?.let { plan ->
                Text(plan.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text(planPriceLine(plan), style = MaterialTheme.typography.bodyLarge)
            }
            // periodEndLabel may return null, and then no line is shown.
            SubscriptionRules.periodEndLabel(sub?.status, sub?.trial_ends_at, sub?.current_period_end)?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }

            // A null profile fails the "== true" check, so a session with no profile gets the
            // member view.
            if (session.profile?.isOwnerOrAdmin() == true) {
                val openRequestId = ui.openRequestId
                // An open request overrides the normal label, and the click follows the same rule:
                // resume with its id, or go to onGoPay. Both use openRequestId as read in this
                // composition.
                val label = if (openRequestId != null) "Continuar el pago en curso" else SubscriptionRules.payButtonLabel(sub?.status)
                Button(
                    onClick = { if (openRequestId != null) onPaymentRequested(openRequestId) else onGoPay() },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(label) }
            } else {
                Text(
                    "Solo el propietario o un administrador puede pagar la suscripción.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Members never get a button. At most they see this notice, and only when the
                // state says an open request is visible to them.
                if (ui.memberSeesOpenRequest) {
                    InfoBanner(
                        tone = StatusTone.INFO, icon = Icons.Filled.Info,
                        title = "El propietario tiene un pago de la suscripción en curso.",
                    )
                }
            }
        }
    }
}

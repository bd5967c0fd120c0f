/*
 * Renders the subscription payment form from the view model's state flow. The screen shows one of
 * three views: a loading indicator, a load-failure banner with a button bound to the model, or the
 * plan card with the payer-name field and submit button. Loading starts once, on first
 * composition. The model owns all state: text edits, submission and opening an existing request
 * all go back through it. Navigation happens only through the callbacks handed to submit and
 * openExisting.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.velveno.paymentagent.data.repository.SubscriptionRules
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner
import pe.velveno.paymentagent.ui.screens.common.LoadingIndicator
import pe.velveno.paymentagent.ui.theme.cardContainer

/**
 * "Pagar tu suscripción". Shows the plan summary, asks only the payer name and submits the payment
 * request, handing the new payment id off to [onCreated]. An already pending request can be opened
 * through [onOpenExisting].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionPayScreen(
    onBack: () -> Unit,
    onCreated: (paymentId: String) -> Unit,
    onOpenExisting: (paymentId: String) -> Unit,
    model: SubscriptionPayViewModel = viewModel(),
) {
    // The State object is kept, not just its value, because the submit button's content receives
    // it directly and reads the current state from it.
    val uiState = model.uiState.collectAsState()
    // Delegated read, so every new uiState value recomposes the screen.
    val ui by uiState
    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition; whether data is actually fetched again is up to the model.
    LaunchedEffect(Unit) { model.loadIfNeeded() }

    Scaffold(topBar = { TopAppBar(title = ComposableSingletons.SubscriptionPayScreenKt.lambda_1, navigationIcon = { SubscriptionPayScreenSubscriptionPayScreenClosure2x1(onBack)() }) }) { inner ->
        if (ui.isLoading) {
            // While loading, nothing else is shown, including any error.
            LoadingIndicator(Modifier.padding(inner))
        } else {
            // The inner scaffold padding is applied before scrolling so content stays below the
            // top bar. The inner horizontal and vertical padding sits inside the scrollable area.
            Column(
                modifier = Modifier
                    .padding(inner)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Copied into a local so the null check below smart-casts it for the card.
                val plan = ui.plan
                if (plan == null) {
                    // A missing plan always shows a banner, with a fixed message when the state
                    // carries no error text.
                    ErrorBanner(ui.error ?: "No se pudo cargar el plan.")
                    OutlinedButton(onClick = SubscriptionPayScreenSubscriptionPayScreenClosure3x1x1(model), content = ComposableSingletons.SubscriptionPayScreenKt.lambda_3)
                } else {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.cardContainer),
                        content = { SubscriptionPayScreenSubscriptionPayScreenClosure3x1x2(plan)(this) },
                    )

                    // The field is locked while a submission is in flight. An empty value never
                    // shows the error outline even if invalid, so only typed, invalid input such
                    // as a rejected single character turns it red.
                    OutlinedTextField(
                        value = ui.payerName, onValueChange = SubscriptionPayScreenSubscriptionPayScreenClosure3x1x3(model),
                        modifier = Modifier.fillMaxWidth(), enabled = !ui.submitting,
                        label = ComposableSingletons.SubscriptionPayScreenKt.lambda_4,
                        supportingText = ComposableSingletons.SubscriptionPayScreenKt.lambda_5,
                        isError = ui.payerName.isNotEmpty() && !ui.payerNameValid,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words, imeAction = ImeAction.Done),
                        singleLine = true,
                    )

                    // Renewal notice: paying now starts a new period, the remaining days are not added.
                    if (SubscriptionRules.showsRenewalNotice(ui.status)) {
                        // Without a period-end label the banner falls back to a generic "active"
                        // lead line, while the details text stays the same.
                        val lead = ui.periodEndLabel?.let { "Tu periodo actual termina el $it." } ?: "Tu suscripción está activa."
                        InfoBanner(tone = StatusTone.AMBER, icon = Icons.Filled.Warning, title = lead, details = "Si pagas hoy, el nuevo periodo de 30 días empieza hoy: los días que te quedan no se suman.")
                    }

                    // Shown when the state reports that a pending request already exists; the
                    // action label switches to a progress text while the model resolves it.
                    if (ui.conflict) {
                        // The tap hands onOpenExisting to the model, which decides when to
                        // navigate with the existing payment id.
                        InfoBanner(
                            tone = StatusTone.NEGATIVE, icon = Icons.Filled.ErrorOutline,
                            title = "Ya tienes una solicitud de pago en curso.",
                            actionLabel = if (ui.resolvingConflict) "Abriendo…" else "Ver la solicitud",
                            onActionClick = { model.openExisting(onOpenExisting) },
                        )
                    }

                    // A general error is shown beneath the form, in addition to any conflict
                    // banner, so the user can still edit and resubmit.
                    ui.error?.let { ErrorBanner(it) }

                    Spacer(Modifier.height(4.dp))
                    // Enablement comes entirely from the state's canSubmit. onCreated is passed
                    // into submit so navigation happens only after the model has the new payment
                    // id.
                    Button(
                        onClick = { model.submit(onCreated) }, modifier = Modifier.fillMaxWidth(), enabled = ui.canSubmit,
                        content = { SubscriptionPayScreenSubscriptionPayScreenClosure3x1x8(uiState)(this) },
                    )
                    // A static note shown under the button whenever a plan is loaded.
                    Text(
                        "Te daremos un monto exacto con céntimos. Válido 30 minutos.",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/*
 * Collects a business name after Google sign-in and passes it to the access flow view model to
 * finish setup. The screen reads the pending Google profile and the submit state from the view
 * model, and reads the plan catalog from a shared repository that it refreshes when the screen
 * enters composition. Typing clears any submit error that is showing, and the submit button
 * follows AccessFormRules. A trial caption appears only when AccessPlanCopy returns text.
 * GoogleAccountHeader shows the signed-in Google identity as read-only.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.PlanCatalogRepository
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

@Composable
fun GoogleCompleteBusinessScreen(
    onDone: () -> Unit,
    onBack: () -> Unit,
    flow: AccessFlowViewModel,
) {
    val pendingProfile by flow.pendingGoogleProfile.collectAsState()
    val submitState by flow.submitState.collectAsState()
    val planState by PlanCatalogRepository.state.collectAsState()
    // rememberSaveable keeps the typed name across configuration changes and saved-state
    // restoration, where plain remember would reset it to empty.
    var businessName by rememberSaveable { mutableStateOf("") }

    // Keyed on Unit, so the refresh runs once each time the screen enters composition and not on
    // every recomposition caused by typing or state updates.
    LaunchedEffect(Unit) {
        PlanCatalogRepository.refresh(AppContainer.get().apiClientFactory)
    }

    // This is recomputed on every recomposition from the current text and the submitting flag, so
    // the button re-enables as soon as either one changes.
    val canSubmitBusinessName =
        AccessFormRules.canSubmitBusinessName(businessName, submitState.isSubmitting)
    // onDone is handed to completeBusiness rather than called here, which leaves the timing of
    // navigation to the view model.
    val submit = {
        flow.completeBusiness(businessName, onDone)
    }

    AccessPage(
        onBack = onBack,
    ) {
        Text(
            text = "Completa tu negocio",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(modifier = Modifier.height(20.dp))

        GoogleAccountHeader(
            fullName = pendingProfile?.fullName,
            email = pendingProfile?.email,
            caption = "desde Google",
        )
        Spacer(modifier = Modifier.height(24.dp))

        // The banner and its spacer are composed only while errorMessage is non-null, so the form
        // moves up again once the error is cleared.
        submitState.errorMessage?.let {
            ErrorBanner(it)
            Spacer(modifier = Modifier.height(16.dp))
        }

        // While a submit is in progress the field is disabled, so the name sent cannot change
        // mid-request. The error is cleared only if one exists, which avoids calling the view
        // model on every keystroke.
        OutlinedTextField(
            value = businessName,
            onValueChange = {
                businessName = it
                if (submitState.errorMessage != null) flow.clearSubmitError()
            },
            label = { Text(text = "Nombre de tu negocio") },
            supportingText = {
                Text(text = "Podras editarlo luego en ajustes del negocio")
            },
            enabled = !submitState.isSubmitting,
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Done,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
        )
        Spacer(modifier = Modifier.height(20.dp))
        // The button is enabled only when canSubmitBusinessName is true, and it shows loading for
        // as long as isSubmitting is true.
        PrimaryPillButton(
            text = "Crear mi negocio",
            onClick = submit,
            enabled = canSubmitBusinessName,
            loading = submitState.isSubmitting,
        )
        // planState is null until the catalog has loaded, and then trial_period_days is passed as
        // null too. The caption shows only when trialStartsToday returns non-null text.
        AccessPlanCopy.trialStartsToday(planState?.trial_period_days)?.let { trialCopy ->
            Text(
                text = trialCopy,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
            )
        }
    }
}

/**
 * Shows a circular initial, the name, and the email with a caption, followed by a lock icon that
 * marks the account data as not editable. The modifier applies only to the outer row.
 */
@Composable
fun GoogleAccountHeader(
    fullName: String?,
    email: String?,
    caption: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = AccessFormRules.avatarInitial(fullName, email),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) lets the text column take the remaining width, which keeps the lock icon
        // pinned at the end of the row even with long names.
        Column(modifier = Modifier.weight(1f)) {
            // A null or blank name falls back to a generic account label, so the row never shows
            // an empty title.
            Text(
                text = fullName?.takeIf { it.isNotBlank() } ?: "Tu cuenta de Google",
                style = MaterialTheme.typography.titleMedium,
            )
            // When the email is present and not blank, the line is the email, a " · " separator,
            // then the caption. When the email is null or blank, listOfNotNull drops it and only
            // the caption is shown, with no separator.
            Text(
                text = listOfNotNull(email?.takeIf { it.isNotBlank() }, caption)
                    .joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The content description lets screen readers announce the read-only state that sighted
        // users see from the icon.
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = "Solo lectura",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(20.dp),
        )
    }
}

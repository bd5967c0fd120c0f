/*
 * Renders the invite-a-teammate screen. Callers who fail the view model's owner-or-admin check see
 * only a notice; everyone else sees a name, email and role form, or a card with the invite URL
 * once the state holds a link. State flows one way, from the view model's uiState into the private
 * composables. User edits and clicks go back as callbacks, each built around the same model
 * instance. Whether uiState.link is null decides which of the two views is shown.
 */
package pe.velveno.paymentagent.ui.screens.team

import pe.velveno.paymentagent.BuildConfig
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.data.repository.InviteRules
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner
import pe.velveno.paymentagent.ui.theme.cardContainer
import pe.velveno.paymentagent.util.ShareLink

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteTeamScreen(
  onBack: () -> Unit,
  model: InviteTeamViewModel = viewModel(),
) {
  // collectAsState recomposes the screen on every emission, so the switch between form and link
  // card follows the model's state without any local flags.
  val uiState by model.uiState.collectAsState()
  val context = LocalContext.current
  val clipboard = LocalClipboardManager.current
  // remember keeps the same SnackbarHostState across recompositions, so a snackbar is not lost
  // when the state changes. Click handlers run outside composition, so the copy confirmation is
  // launched on rememberCoroutineScope, whose jobs are cancelled when the screen leaves
  // composition.
  val snackbarHostState = remember { SnackbarHostState() }
  val scope = rememberCoroutineScope()

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("Invitar a tu equipo") },
        navigationIcon = { InviteTeamScreenInviteTeamScreenClosure1x1(onBack)() },
      )
    },
    snackbarHost = { SnackbarHost(snackbarHostState) },
  ) { inner ->
    Column(
      modifier =
        Modifier
          .padding(inner)
          .fillMaxSize()
          .imePadding()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp, vertical = 16.dp),
    ) {
      // This check calls the model on every recomposition rather than reading uiState.
      // return@Column leaves only the Column content lambda, so the Scaffold and top bar still
      // render and only the notice appears in the body.
      if (!model.isOwnerOrAdmin()) {
        Text(
          "Solo el dueño o un administrador puede invitar a otras personas.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyLarge,
        )
        return@Column
      }

      val link = uiState.link
      // A null link means no invitation has been created yet, so the form is shown. A non-null
      // link switches the whole body to the share card.
      if (link == null) {
        InviteForm(
          uiState = uiState,
          onEmailChange = InviteTeamScreenInviteTeamScreenClosure3x1x1(model),
          onNameChange = InviteTeamScreenInviteTeamScreenClosure3x1x2(model),
          onRoleChange = InviteTeamScreenInviteTeamScreenClosure3x1x3(model),
          onSubmit = InviteTeamScreenInviteTeamScreenClosure3x1x4(model),
        )
      } else {
        val inviteUrl = "https://${BuildConfig.PANEL_HOST}/invitacion/${link.token}"
        InviteLinkCard(
          inviteUrl = inviteUrl,
          onCopy = {
            clipboard.setText(AnnotatedString(inviteUrl))
            scope.launch(block = InviteTeamScreenInviteTeamScreenClosure3x1x5x1(snackbarHostState))
          },
          onShare = { ShareLink.share(context, inviteUrl) },
          onInviteAnother = InviteTeamScreenInviteTeamScreenClosure3x1x7(model),
        )
      }
    }
  }
}

@Composable
private fun InviteForm(
  uiState: InviteTeamUiState,
  onEmailChange: (String) -> Unit,
  onNameChange: (String) -> Unit,
  onRoleChange: (String) -> Unit,
  onSubmit: () -> Unit,
) {
  Text(
    "Enviaremos un enlace para que se una a tu negocio.",
    modifier = Modifier.padding(bottom = 16.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
  )

  // Each field is disabled while isSubmitting is true, so the values cannot be edited while a
  // submission is in progress. Both fields show uiState values, so each keystroke goes through the
  // callback and comes back as new state.
  OutlinedTextField(
    value = uiState.fullName,
    onValueChange = onNameChange,
    modifier = Modifier.fillMaxWidth(),
    enabled = !uiState.isSubmitting,
    label = { Text("Nombre (opcional)") },
    placeholder = { Text("Ana Gómez") },
    singleLine = true,
  )
  Spacer(Modifier.height(12.dp))
  OutlinedTextField(
    value = uiState.email,
    onValueChange = onEmailChange,
    modifier = Modifier.fillMaxWidth(),
    enabled = !uiState.isSubmitting,
    label = { Text("Correo electrónico") },
    placeholder = { Text("ana@correo.example") },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
    singleLine = true,
  )
  Spacer(Modifier.height(16.dp))

  Text("Rol", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelLarge)
  Spacer(Modifier.height(4.dp))
  // Each role in InviteRules.INVITABLE_ROLES gets one row. A row is marked selected when it equals
  // uiState.role, so if the role matches none of them, no row appears selected.
  for (role in InviteRules.INVITABLE_ROLES) {
    // The whole row is selectable, and the RadioButton also calls onRoleChange with the same role,
    // so tapping the label or the button picks the role. Both are disabled together while
    // submitting.
    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .selectable(
            selected = uiState.role == role,
            enabled = !uiState.isSubmitting,
            onClick = { onRoleChange(role) },
          )
          .padding(vertical = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      RadioButton(
        selected = uiState.role == role,
        onClick = { onRoleChange(role) },
        enabled = !uiState.isSubmitting,
      )
      Column(modifier = Modifier.padding(start = 4.dp)) {
        Text(InviteRules.roleLabel(role), style = MaterialTheme.typography.bodyLarge)
        Text(
          roleHint(role),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    }
  }

  // The banner and its spacer appear only when errorMessage is non-null; a null message adds no
  // space.
  uiState.errorMessage?.let { message ->
    Spacer(Modifier.height(12.dp))
    ErrorBanner(message)
  }
  Spacer(Modifier.height(24.dp))
  // Enablement comes from uiState.canSubmit, which this screen does not compute. While submitting,
  // a 20dp spinner coloured onPrimary replaces the label, so the button keeps its 52dp height.
  Button(
    onClick = onSubmit,
    modifier = Modifier.fillMaxWidth().height(52.dp),
    enabled = uiState.canSubmit,
    shape = CircleShape,
  ) {
    if (uiState.isSubmitting) {
      CircularProgressIndicator(
        modifier = Modifier.size(20.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        strokeWidth = 2.dp,
      )
    } else {
      Text("Crear invitación")
    }
  }
}

@Composable
private fun InviteLinkCard(
  inviteUrl: String,
  onCopy: () -> Unit,
  onShare: () -> Unit,
  onInviteAnother: () -> Unit,
) {
  // This card is only reached when uiState.link is non-null. Copy, share and invite-another are
  // passed in as callbacks, so the card holds no state of its own.
  Text("Invitación lista", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
  Text(
    "Comparte este enlace. Es de un solo uso y caduca por seguridad.",
    modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyMedium,
  )
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(16.dp),
    colors =
      CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.cardContainer),
  ) {
    Text(
      text = inviteUrl,
      modifier = Modifier.padding(16.dp),
      style = MaterialTheme.typography.bodyMedium,
    )
  }
  Spacer(Modifier.height(16.dp))
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // weight(1f) on both buttons splits the row width equally after the 12dp gap.
    OutlinedButton(
      onClick = onCopy,
      modifier = Modifier.weight(1f).height(52.dp),
      shape = CircleShape,
    ) {
      Text("Copiar")
    }
    Button(
      onClick = onShare,
      modifier = Modifier.weight(1f).height(52.dp),
      shape = CircleShape,
    ) {
      Text("Compartir")
    }
  }
  Spacer(Modifier.height(8.dp))
  // onInviteAnother is the only control here that hands control back to the model, through the
  // callback built from it in InviteTeamScreen.
  TextButton(
    onClick = onInviteAnother,
    modifier = Modifier.fillMaxWidth(),
  ) {
    Text("Invitar a otra persona")
  }
}

/**
 * Any role other than ROLE_ADMIN gets the read-only hint, including a role added to
 * INVITABLE_ROLES later.
 */
private fun roleHint(role: String): String =
  if (role == InviteRules.ROLE_ADMIN) "Gestiona teléfonos, billeteras y equipo." else "Ve pagos y recaudo. No cambia la configuración."

/*
 * Renders a Compose screen for a phone that already captures payments, reading every value from
 * the uiState flow of FirstRunViewModel after a single loadPairedDevice call. The identity line,
 * the summary sentence and the status chip all come from the same state snapshot, so they
 * recompose together whenever the view model emits. If the phone was unlinked from another
 * organization, a single button calls onStoppedCapturing with the profile role. Otherwise, keeping
 * capture calls onKeepCapturing, and stopping goes through a confirmation dialog that hands
 * onStoppedCapturing to flow.stopCapturing instead of calling it here.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusChip
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.theme.cardContainer

/**
 * Shown when this phone is already capturing payments. The user can keep capturing here or stop
 * capturing on this phone; if the phone was unlinked from another organization, the only path is
 * to continue to the next step.
 */
@Composable
fun AlreadyCapturingScreen(
    onKeepCapturing: () -> Unit,
    onStoppedCapturing: (role: String) -> Unit,
    flow: FirstRunViewModel,
) {
    // The context is captured during composition because both view-model calls on this screen,
    // loadPairedDevice and stopCapturing, take it as an argument.
    val context = LocalContext.current
    // collectAsState triggers a recomposition on each uiState emission, so every value derived
    // below is recomputed from the latest state.
    val state by flow.uiState.collectAsState()
    // rememberSaveable keeps the confirmation dialog open across configuration changes such as
    // rotation.
    var confirmStop by rememberSaveable { mutableStateOf(false) }

    // Readable identity for this phone: the server-side device label, then the stored label,
    // then a generic fallback.
    LaunchedEffect(Unit) { flow.loadPairedDevice(context) }
    // The LaunchedEffect above is keyed on Unit, so the load runs once each time the screen enters
    // composition, not on every recomposition; paired is re-read whenever uiState changes.
    val paired = state.pairedDevice
    val deviceName = paired?.label
        ?: state.storedDeviceLabel
        ?: "Este teléfono"
    // Append the phone model unless the name already contains it.
    val deviceModel = (Build.MODEL ?: "").trim()
    // Build.MODEL is null-guarded and trimmed first. Examples: "Caja 1" with model "Pixel 7" gives
    // "Caja 1 · Pixel 7"; "pixel 7 tienda" already contains the model ignoring case, so it stays
    // as is; an empty model always leaves the name alone.
    val identity = if (deviceModel.isNotEmpty() && !deviceName.contains(deviceModel, ignoreCase = true)) {
        "$deviceName · $deviceModel"
    } else {
        deviceName
    }

    // Safe-drawing insets are applied before the scroll modifier, so the scrolling area stays
    // clear of system bars while the 24/32 dp padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Decorative icon; a null contentDescription keeps accessibility services from announcing
        // it.
        Icon(
            imageVector = Icons.Filled.Smartphone,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "Este teléfono ya cobra",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(20.dp))
        // Overview card: the phone's identity, its server verdict chip and the organization it
        // charges for.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.cardContainer),
        ) {
            // check and unlinked are read once and shared by the summary text and the chip, so
            // both describe the same state.
            val check = state.pairedCheck
            val unlinked = state.unlinkedFromOtherOrganization
            // Being unlinked overrides everything else. Next, a known organization name wins even
            // while the check is still CHECKING or has come back REVOKED. Only without a name does
            // the check state pick the sentence.
            val text = if (unlinked) {
                "cobraba para otro negocio"
            } else {
                // Name the organization when the server reported it; otherwise describe the check.
                val orgName = paired?.organization_name
                // Example: no organization name and a check of UNREACHABLE (or any value other
                // than CHECKING and REVOKED) falls to the offline sentence.
                when {
                    orgName != null -> "cobra para $orgName"
                    check == PairedDeviceCheck.CHECKING -> "comprobando con el servidor…"
                    check == PairedDeviceCheck.REVOKED -> "el servidor ya no reconoce este emparejamiento"
                    else -> "sin conexión con el servidor"
                }
            }
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.Sensors,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    // weight(1f) gives the identity all the width the chip leaves over, so a long
                    // name wraps instead of pushing the chip off the row.
                    Text(
                        text = identity,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                    )
                    // The raw server status is passed through unmodified; PairedStatusChip decides
                    // its own precedence between unlinked, check and status.
                    PairedStatusChip(check = check, status = paired?.status, unlinked = unlinked)
                }
                // A start padding of 30 dp equals the 20 dp icon plus the 10 dp text padding, so
                // this line lines up under the identity text.
                Text(
                    text = text,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 30.dp, top = 6.dp),
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        if (state.unlinkedFromOtherOrganization) {
            // profile can be null here, in which case the banner names a generic organization.
            val organizationName = flow.profile?.organizationName ?: "otra organización"
            InfoBanner(
                tone = StatusTone.INFO,
                icon = Icons.Filled.Info,
                title = FirstRunRules.OTHER_ORGANIZATION_NOTICE,
                details = "Tu cuenta es de $organizationName. Para que este teléfono cobre para tu negocio, " +
                    "elige «Cobrar» en el siguiente paso.",
            )
            Spacer(Modifier.height(16.dp))
            // When profile or its role is null, the callback receives an empty string.
            Button(
                onClick = { onStoppedCapturing(flow.profile?.role ?: "") },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = CircleShape,
            ) { Text("Continuar") }
        } else {
            // Both main buttons are disabled while a stop is in progress, so the user can neither
            // keep capturing halfway through a stop nor start a second stop.
            Button(
                onClick = onKeepCapturing,
                enabled = !state.isStoppingCapture,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = CircleShape,
            ) { Text("Continuar cobrando en este teléfono") }
            Text(
                text = "Si tu cuenta es de miembro, verás el Inicio de cobro con Suscripció" +
                    "n y Mi cuenta en solo lectura.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
            )

            Spacer(Modifier.height(20.dp))
            // This button only opens the confirmation dialog; the stop itself starts from the
            // dialog's confirm action.
            OutlinedButton(
                onClick = { confirmStop = true },
                enabled = !state.isStoppingCapture,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = CircleShape,
            ) {
                // While stopping, a spinner replaces the icon and label; the button is disabled at
                // the same time.
                if (state.isStoppingCapture) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(imageVector = Icons.Filled.LinkOff, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text("Dejar de cobrar en este teléfono", modifier = Modifier.padding(start = 8.dp))
                }
            }
            Spacer(Modifier.height(20.dp))
            InfoBanner(
                tone = StatusTone.INFO,
                icon = Icons.Filled.Info,
                title = "Si tu cuenta es de otra organización, la app desvincula sola este teléfono y lo avisa.",
            )
        }
    }

    // The dialog is declared outside the scrolling Column, so it overlays the screen no matter
    // where the content is scrolled.
    if (confirmStop) {
        // Confirm clears the flag before calling stopCapturing, so the dialog closes at once and
        // isStoppingCapture then drives the spinner. Dismissing or cancelling only clears the
        // flag.
        AlertDialog(
            onDismissRequest = { confirmStop = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmStop = false
                    flow.stopCapturing(context, onStoppedCapturing)
                }) { Text("Entendido, continuar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmStop = false }) { Text("Cancelar") }
            },
            title = {
                Text(
                    "Entendido, continuar",
                    fontWeight = FontWeight.SemiBold,
                )
            },
            text = {
                Text(
                    "Vas a usar este teléfono, que ya cobraba en este celular, en otro " +
                        "negocio. Esto quitará la captura de este celular y lo desvincula " +
                        "de tu negocio.\n\nEl teléfono anterior seguirá cobrando hasta que " +
                        "lo desvincules desde tu cuenta.\n\nNo podrá recibir cobros hasta " +
                        "que lo vinculemos a tu negocio.",
                )
            },
        )
    }
}

/** Status chip for the already-capturing phone's server verdict. */
@Composable
private fun PairedStatusChip(check: PairedDeviceCheck, status: String?, unlinked: Boolean) {
    // Branches are checked in order: unlinked, then the three check states, then the server
    // status. Example: check UNREACHABLE with status "active" shows "Sin verificar", not
    // "Emparejado".
    when {
        unlinked -> StatusChip("Desvinculado", StatusTone.NEUTRAL, icon = Icons.Filled.LinkOff)
        check == PairedDeviceCheck.CHECKING -> StatusChip("Comprobando", StatusTone.NEUTRAL)
        check == PairedDeviceCheck.REVOKED -> StatusChip("Revocado", StatusTone.NEGATIVE, icon = Icons.Filled.LinkOff)
        check == PairedDeviceCheck.UNREACHABLE -> StatusChip("Sin verificar", StatusTone.NEUTRAL)
        // status is lowercased (default locale) before this comparison and the next one, so server
        // casing such as "REVOKED" still matches the revoked branch.
        status?.lowercase() == FirstRunRules.DEVICE_STATUS_ACTIVE -> StatusChip("Emparejado", StatusTone.POSITIVE, icon = Icons.Filled.Link)
        // Any other status falls to the default: its first letter is uppercased with Locale.ROOT,
        // so "pending" becomes "Pending", and a null status shows "Sin verificar".
        status?.lowercase() == "revoked" -> StatusChip("Revocado", StatusTone.NEGATIVE, icon = Icons.Filled.LinkOff)
        else -> StatusChip(status?.replaceFirstChar { it.uppercase(Locale.ROOT) } ?: "Sin verificar", StatusTone.NEUTRAL)
    }
}

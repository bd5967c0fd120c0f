/*
 * Renders the receipt-printer settings card and the setup wizard behind it. PrinterCard only draws
 * the values it receives and reports toggling, setup and removal through callbacks.
 * reloadPrinterState copies the saved enabled flag, binding and health from PrinterSettingsStore
 * into the MutableState holders that such a card reads. PrinterSetupDialog gets a
 * PrinterSetupViewModel, resets it and loads paired candidates each time it opens, and reads the
 * list again after a permission answer or on resume. The step composables (PrinterPicker,
 * WidthPicker, TestStep, Question, TearQuestion, DoneStep) remember no state of their own and pass
 * choices to the view model or to a callback.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import pe.velveno.paymentagent.printing.PrinterBinding
import pe.velveno.paymentagent.printing.PrinterDirectory
import pe.velveno.paymentagent.printing.PrinterHealth
import pe.velveno.paymentagent.printing.PrinterSettingsStore
import pe.velveno.paymentagent.ui.components.PermissionState
import pe.velveno.paymentagent.util.findActivity

/** Lee de nuevo lo guardado de la impresora en los estados de [PrinterSection]. */
suspend fun reloadPrinterState(
    store: PrinterSettingsStore,
    enabled: MutableState<Boolean>,
    binding: MutableState<PrinterBinding?>,
    health: MutableState<PrinterHealth>,
) {
    // Values are read and written in the order enabled, binding, health. Each write replaces the
    // previous value even when the stored value is null, so a removed binding shows up as null.
    enabled.value = store.isEnabled()
    binding.value = store.getBinding()
    health.value = store.getHealth()
}

/**
 * Tarjeta "Imprimir recibos": impresora guardada, impresión automática, último resultado y papel.
 * [onRemove] quita la impresora, tras confirmarlo.
 */
@Composable
fun PrinterCard(
    enabled: Boolean,
    binding: PrinterBinding?,
    health: PrinterHealth,
    onToggleEnabled: (Boolean) -> Unit,
    onOpenSetup: () -> Unit,
    onRemove: () -> Unit,
) {
    // confirmRemove lives only in this card's composition. The remove button sets it, and every
    // dialog button or dismissal clears it. onRemove runs only from the confirm button.
    var confirmRemove by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Imprimir recibos", style = MaterialTheme.typography.titleMedium)
                    // With a binding the subtitle joins displayName and paperWidthMm, e.g. "Caja ·
                    // 58 mm". Without a binding it says that no printer is set up.
                    Text(
                        binding?.let { "${it.displayName} · ${it.paperWidthMm} mm" } ?: "Sin impresora configurada",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The switch appears only when a printer is saved. Its position comes from
                // enabled, and changes are reported through onToggleEnabled rather than kept here.
                if (binding != null) Switch(checked = enabled, onCheckedChange = onToggleEnabled)
            }
            // Health lines are shown only when a printer is bound. Each line is left out while its
            // timestamp is null.
            if (binding != null) {
                health.lastSuccessAt?.let { Text("Última impresión: ${formatMillis(it)}") }
                // The failure detail, when present, is appended after a middle dot, e.g. "Último
                // fallo: <time> · <detail>". When it is null, nothing is appended.
                health.lastFailureAt?.let {
                    Text(
                        "Último fallo: ${formatMillis(it)}" + (health.lastFailureDetail?.let { d -> " · $d" } ?: ""),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // UNKNOWN maps to null, so no paper line is drawn until a status is known.
                paperLabel(health.paperStatus)?.let { Text(it) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The setup button is shown with or without a binding. Its content comes from
                // PrinterSetupPrinterCardClosure1x1x2x1 given the current binding.
                Button(onClick = onOpenSetup, content = { PrinterSetupPrinterCardClosure1x1x2x1(binding)(this) })
                // Tapping remove only opens the confirmation dialog. Nothing is removed until that
                // dialog is confirmed.
                if (binding != null) TextButton(onClick = { confirmRemove = true }, content = ComposableSingletonsPrinterSetup.lambda_1)
            }
        }
    }
    // Checking binding again lets the dialog read binding.displayName without a null check. It
    // also hides the dialog if the binding becomes null while confirmRemove is still set.
    if (confirmRemove && binding != null) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("¿Quitar ${binding.displayName}?") },
            text = { Text("Este teléfono dejará de imprimir recibos en ${binding.displayName}.") },
            confirmButton = {
                TextButton(onClick = { confirmRemove = false; onRemove() }, content = ComposableSingletonsPrinterSetup.lambda_1)
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }, content = ComposableSingletonsPrinterSetup.lambda_2) },
        )
    }
}

/**
 * Formats epoch milliseconds in the device's default zone as day/month and 24-hour time, with no
 * year. A new formatter is built on each call.
 */
private fun formatMillis(ms: Long): String =
    DateTimeFormatter.ofPattern("dd/MM HH:mm").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/**
 * The when is an expression over every PaperStatus value, so adding a value makes this stop
 * compiling until it is mapped here.
 */
private fun paperLabel(status: PrinterHealth.PaperStatus): String? = when (status) {
    PrinterHealth.PaperStatus.UNKNOWN -> null
    PrinterHealth.PaperStatus.OK -> "Papel: bien"
    PrinterHealth.PaperStatus.NEAR_END -> "Papel: por acabarse"
    PrinterHealth.PaperStatus.OUT -> "Papel: se acabó"
}

/** Asistente de configuración de la impresora; [onBound] al guardarla. */
@Composable
fun PrinterSetupDialog(
    onDismiss: () -> Unit,
    onBound: () -> Unit,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so it can outlive
    // this dialog. That is why the launched effect below resets it on every opening.
    val viewModel = viewModel<PrinterSetupViewModel>()
    val context = LocalContext.current
    val state = viewModel.uiState.collectAsState()
    // These flags are remembered per dialog composition and handed to the wizard content. They
    // start over as false whenever the dialog is shown again.
    val permissionAsked = remember { mutableStateOf(false) }
    val permissionRationale = remember { mutableStateOf(false) }
    // Whatever the answer, the callback records whether Android would show a rationale for
    // BLUETOOTH_CONNECT and then reads the candidates again. When no activity is found, the
    // comparison with true yields false.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        permissionRationale.value = context.findActivity()?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.BLUETOOTH_CONNECT)
        } == true
        viewModel.refreshCandidates(context)
    }
    // Keyed on Unit, this runs once each time the dialog enters composition. reset comes first so
    // that state from an earlier opening is cleared before candidates are loaded and the
    // desktop-agent check runs.
    LaunchedEffect(Unit) {
        viewModel.reset()
        viewModel.refreshCandidates(context)
        viewModel.checkForDesktopAgent()
    }
    // Al volver de los ajustes de Bluetooth, la lista se vuelve a leer.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a different owner gets a fresh observer. addObserver brings an
    // observer up to the current state. If the owner is already resumed, ON_RESUME arrives at once
    // and refreshCandidates runs besides the call in the launched effect.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refreshCandidates(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PrinterSetupPrinterSetupDialogLambdaInlinedOnDisposeClosure12x1(lifecycleOwner, observer)
    }
    // Dismissing only calls onDismiss. The wizard content receives the view model, the collected
    // state, both permission flags, the launcher and both callbacks.
    Dialog(onDismissRequest = onDismiss) {
        Card {
            PrinterSetupPrinterSetupDialogClosure4x1(
                viewModel, context, state, permissionAsked, permissionRationale, permissionLauncher, onBound, onDismiss,
            )(this)
        }
    }
}

/** Paso 1: las impresoras emparejadas con el teléfono, o lo que falta para verlas. */
@Composable
fun PrinterPicker(
    ui: PrinterSetupViewModel.UiState,
    viewModel: PrinterSetupViewModel,
    context: Context,
    permission: PermissionState,
    onRequestPermission: () -> Unit,
) {
    // The desktop-agent advisory sits above every branch, so it shows whether or not printers can
    // be listed.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ui.collidesWithDesktopAgent?.let {
            Advisory("Tu negocio ya imprime los recibos desde «$it». Si configuras una impresora aquí, cada pago saldrá dos veces.")
        }
        when {
            // Branches are tried in order: permission first, then Bluetooth availability, then an
            // empty list. Candidates appear only when no earlier case matched. The smart cast to
            // Missing gives access to actionLabel.
            permission is PermissionState.Missing -> {
                Text("Para ver tus impresoras, permite que la app use el Bluetooth.")
                Button(onClick = onRequestPermission) { Text(permission.actionLabel) }
            }
            permission == PermissionState.DeniedPermanently -> {
                Text("El permiso de Bluetooth está bloqueado. Actívalo en los ajustes de la app (Dispositivos cercanos).")
                // Opens this app's details screen through a package URI. FLAG_ACTIVITY_NEW_TASK
                // lets startActivity work even when context is not an Activity.
                OutlinedButton(onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }) { Text("Abrir ajustes") }
            }
            ui.availability == PrinterDirectory.Availability.NO_ADAPTER -> Text("Este teléfono no tiene Bluetooth.")
            ui.availability == PrinterDirectory.Availability.BLUETOOTH_OFF ->
                Text("Enciende el Bluetooth del teléfono para ver tus impresoras.")
            // This branch is reached only after the permission and availability cases are ruled
            // out, so an empty list here means no paired printer was found.
            ui.candidates.isEmpty() ->
                Text("No hay impresoras emparejadas. Empareja la impresora en los ajustes de Bluetooth del teléfono y vuelve aquí.")
            else -> ui.candidates.forEach { candidate ->
                Card(
                    Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.selectPrinter(candidate) },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        // Each card shows the name above the address. A tap anywhere on the card
                        // hands that candidate to selectPrinter.
                        Text(candidate.name, style = MaterialTheme.typography.titleSmall)
                        Text(candidate.address, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
        // The refresh button is outside the when, so it is offered in every branch, e.g. after
        // turning Bluetooth on or pairing a printer.
        TextButton(onClick = { viewModel.refreshCandidates(context) }, content = ComposableSingletonsPrinterSetup.lambda_4)
    }
}

/** Paso 2: ancho del papel. */
@Composable
fun WidthPicker(viewModel: PrinterSetupViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Las ticketeras pequeñas suelen usar papel de 58 mm; las de mostrador, de 80 mm.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the widths 80 and 58 are offered, and the choice goes straight to selectWidth.
            OutlinedButton(onClick = { viewModel.selectWidth(80) }, content = ComposableSingletonsPrinterSetup.lambda_5)
            OutlinedButton(onClick = { viewModel.selectWidth(58) }, content = ComposableSingletonsPrinterSetup.lambda_6)
        }
    }
}

/** Paso 3: imprime el ticket de prueba. */
@Composable
fun TestStep(
    ui: PrinterSetupViewModel.UiState,
    viewModel: PrinterSetupViewModel,
    context: Context,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Falls back to a generic phrase when no printer is selected.
        Text("Revisa que ${ui.selected?.name ?: "la impresora"} esté encendida y con papel.")
        // Disabled while isPrinting so that another tap cannot start a second test. During that
        // time the spinner replaces the label.
        Button(onClick = { viewModel.printTest(context) }, enabled = !ui.isPrinting) {
            if (ui.isPrinting) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            } else {
                ComposableSingletonsPrinterSetup.lambda_7(this)
            }
        }
    }
}

/** Una pregunta de sí o no sobre el ticket impreso. */
@Composable
fun Question(
    prompt: String,
    yesLabel: String,
    noLabel: String,
    onAnswer: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(prompt)
        // Yes reports true and no reports false. Both buttons span the full width.
        Button(onClick = { onAnswer(true) }, modifier = Modifier.fillMaxWidth()) { Text(yesLabel) }
        OutlinedButton(onClick = { onAnswer(false) }, modifier = Modifier.fillMaxWidth()) { Text(noLabel) }
    }
}

/** Pregunta del corte: cómo salió el recibo al separarlo. */
@Composable
fun TearQuestion(onAnswer: (PrinterSetupViewModel.TearOutcome) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Separa el recibo. ¿Salió completo, sin cortar el texto?")
        // The three buttons report the fixed outcomes CLEAN, TEXT_INSIDE and TOO_MUCH_PAPER, in
        // that order.
        Button(
            onClick = { onAnswer(PrinterSetupViewModel.TearOutcome.CLEAN) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsPrinterSetup.lambda_8,
        )
        OutlinedButton(
            onClick = { onAnswer(PrinterSetupViewModel.TearOutcome.TEXT_INSIDE) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsPrinterSetup.lambda_9,
        )
        OutlinedButton(
            onClick = { onAnswer(PrinterSetupViewModel.TearOutcome.TOO_MUCH_PAPER) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsPrinterSetup.lambda_10,
        )
    }
}

/** Último paso: resumen y guardar. */
@Composable
fun DoneStep(
    ui: PrinterSetupViewModel.UiState,
    onFinish: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // For a selected printer named "Caja" with width 58, this reads "Caja (58 mm) quedó
        // lista…". With no selection it says "La impresora" instead.
        Text("${ui.selected?.name ?: "La impresora"} (${ui.paperWidthMm} mm) quedó lista: cada pago nuevo imprimirá su recibo.")
        // With no selected name the label is "Guardar " and trim() drops the trailing space,
        // giving "Guardar".
        Button(onClick = onFinish, modifier = Modifier.fillMaxWidth()) { Text("Guardar ${ui.selected?.name.orEmpty()}".trim()) }
    }
}

/** Aviso destacado dentro del asistente. */
@Composable
fun Advisory(text: String) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
            // contentDescription is null, so accessibility services skip the icon and read only
            // the text.
            Icon(Icons.Filled.Info, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

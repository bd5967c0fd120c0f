/*
 * Loads the printer's enabled flag, binding and health from a PrinterSettingsStore into Compose
 * state, shows them in PrinterCard and opens PrinterSetupDialog on request. The same reload runs
 * on first composition and on every ON_RESUME. Card and dialog callbacks launch their blocks in
 * the composition's coroutine scope, and the remove and bound blocks receive the MutableState
 * holders so they can update the state the card reads.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.printing.PrinterBinding
import pe.velveno.paymentagent.printing.PrinterHealth
import pe.velveno.paymentagent.printing.PrinterSettingsStore

/**
 * Sección de impresora para la pantalla de Configuración.
 *
 * Muestra [PrinterCard] con el estado guardado y abre [PrinterSetupDialog]
 * para configurar o cambiar la impresora.
 */
@Composable
fun PrinterSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that recomposition keeps one store built from the current context.
    val store = remember { PrinterSettingsStore(context) }

    // The holders are kept as vals because the launched blocks take the holders themselves, not
    // the delegated values.
    val enabledState = remember { mutableStateOf(false) }
    var enabled by enabledState
    val bindingState = remember { mutableStateOf<PrinterBinding?>(null) }
    var binding by bindingState
    val healthState = remember { mutableStateOf(PrinterHealth()) }
    var health by healthState
    var showSetup by remember { mutableStateOf(false) }

    // Each assignment updates observed state, so the card recomposes with the stored values.
    suspend fun reload() {
        enabled = store.isEnabled()
        binding = store.getBinding()
        health = store.getHealth()
    }

    // The Unit key runs this once each time the section enters composition.
    LaunchedEffect(Unit) { reload() }

    // Al volver a la pantalla (ON_RESUME), re-sincroniza el estado guardado.
    val lifecycleOwner = LocalLifecycleOwner.current
    // A new lifecycleOwner disposes the old observer before adding another, and onDispose keeps
    // the observer from outliving the section.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) scope.launch { reload() }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The toggle sets local state before launching, so the switch reflects the new value at once.
    PrinterCard(
        enabled = enabled,
        binding = binding,
        health = health,
        onToggleEnabled = { value ->
            enabled = value
            scope.launch(block = PrinterSectionPrinterSectionClosure3x1(store, value))
        },
        onOpenSetup = { showSetup = true },
        onRemove = {
            scope.launch(
                block = PrinterSectionPrinterSectionClosure5x1(store, enabledState, bindingState, healthState),
            )
        },
    )

    // Both dismiss and bound clear showSetup, which closes the dialog.
    if (showSetup) {
        PrinterSetupDialog(
            onDismiss = { showSetup = false },
            onBound = {
                showSetup = false
                scope.launch(
                    block = PrinterSectionPrinterSectionClosure7x1(store, enabledState, bindingState, healthState),
                )
            },
        )
    }
}

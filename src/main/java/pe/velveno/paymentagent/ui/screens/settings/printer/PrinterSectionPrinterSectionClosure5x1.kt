/*
 * Bundles a reset of the printer settings and a refresh of three Compose state holders into one
 * suspending function of a coroutine scope.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.printing.PrinterBinding
import pe.velveno.paymentagent.printing.PrinterHealth
import pe.velveno.paymentagent.printing.PrinterSettingsStore

/** Clears the stored printer settings, then reloads the section's state. */
internal class PrinterSectionPrinterSectionClosure5x1(
    private val store: PrinterSettingsStore,
    private val enabled: MutableState<Boolean>,
    private val binding: MutableState<PrinterBinding?>,
    private val health: MutableState<PrinterHealth>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.clear()
        // This runs only after clear returns, so the reload reads the settings as they stand after
        // the reset.
        reloadPrinterState(store, enabled, binding, health)
    }
}

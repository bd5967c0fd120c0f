/*
 * Wraps a refresh of three Compose state holders from the printer settings store as a suspending
 * function of a coroutine scope, for use as a coroutine body.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.printing.PrinterBinding
import pe.velveno.paymentagent.printing.PrinterHealth
import pe.velveno.paymentagent.printing.PrinterSettingsStore

/** Reloads the section's state from the stored printer settings. */
internal class PrinterSectionPrinterSectionClosure7x1(
    private val store: PrinterSettingsStore,
    private val enabled: MutableState<Boolean>,
    private val binding: MutableState<PrinterBinding?>,
    private val health: MutableState<PrinterHealth>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Uses the same helper that the clear-and-reload body calls after clearing.
        reloadPrinterState(store, enabled, binding, health)
    }
}

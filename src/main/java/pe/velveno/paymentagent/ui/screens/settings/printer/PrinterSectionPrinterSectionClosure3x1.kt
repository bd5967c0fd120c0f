/*
 * Wraps one write of the enabled flag as a suspending function of a coroutine scope, so it can be
 * launched as a coroutine body.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.printing.PrinterSettingsStore

/** Saves the printer's enabled switch. */
internal class PrinterSectionPrinterSectionClosure3x1(
    private val store: PrinterSettingsStore,
    private val checked: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The value is fixed when the object is built.
        store.setEnabled(checked)
    }
}

package pe.velveno.paymentagent.ui.screens.settings.printer

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.printing.PrinterBinding
import pe.velveno.paymentagent.printing.PrinterDirectory
import pe.velveno.paymentagent.printing.PrinterSettingsStore
import pe.velveno.paymentagent.printing.ReceiptComposer

/**
 * Persists the chosen printer and its paper width and profile, enables auto-print, then
 * refreshes the receipt composer and reports completion through [onSaved].
 */
internal class PrinterSetupViewModelFinishClosure(
    private val context: Context,
    private val selected: PrinterDirectory.Candidate,
    private val state: PrinterSetupViewModel.UiState,
    private val onSaved: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Steps run in order and nothing catches a failing write, so a throw from any settings write
     * skips enabling and onSaved.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val settings = PrinterSettingsStore(context)
        // Transport is always Bluetooth SPP. Address and name come from the chosen candidate,
        // paper width from the screen state.
        settings.setBinding(
            PrinterBinding(
                transport = PrinterBinding.Transport.BLUETOOTH_SPP,
                address = selected.address,
                displayName = selected.name,
                paperWidthMm = state.paperWidthMm
            )
        )
        settings.setProfile(state.profile)
        // Auto-print is enabled only after the binding and profile are written.
        settings.setEnabled(true)
        // A failed refresh is ignored; the settings are already saved.
        runCatching { ReceiptComposer(context).refresh() }
        // Runs even when the refresh failed.
        onSaved()
    }
}

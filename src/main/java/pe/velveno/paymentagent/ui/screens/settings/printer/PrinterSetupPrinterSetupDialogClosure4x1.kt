/*
 * Renders the body of the printer setup dialog from the view model's UI state. It shows a heading
 * for the current step, an advisory when an error is present, that step's widget, and the close
 * and back buttons. Every answer or selection is forwarded to the view model, and what is shown
 * next comes only from the updated state. The code writes state itself in one place only: it sets
 * the permission-asked flag just before launching the Bluetooth connect request.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.printing.PrinterDirectory
import pe.velveno.paymentagent.ui.screens.settings.printer.PrinterSetupViewModel.Step

// Content of the printer setup card: title, optional error, the current step and the navigation buttons.
internal class PrinterSetupPrinterSetupDialogClosure4x1(
    private val viewModel: PrinterSetupViewModel,
    private val context: Context,
    private val state: State<PrinterSetupViewModel.UiState>,
    private val permissionAsked: MutableState<Boolean>,
    private val permissionRationale: MutableState<Boolean>,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onSaved: () -> Unit,
    private val onDismiss: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The column scrolls vertically so that long step content stays reachable inside the
        // dialog.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The State is read once here, so every branch below sees the same snapshot. Because
            // the read happens during composition, this content recomposes whenever a new UiState
            // is published.
            val ui = state.value
            Text(
                when (ui.step) {
                    Step.PRINTER -> "Elige tu impresora"
                    Step.WIDTH -> "¿De qué ancho es el papel?"
                    Step.TEST -> "Vamos a imprimir una prueba"
                    Step.ACCENTS -> "Mira el papel"
                    Step.CUT -> "Sobre el corte"
                    Step.TEAR -> "Una última cosa"
                    Step.DONE -> "Listo"
                },
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(16.dp))
            // The advisory and its spacer appear only while error is non-null. While they are
            // shown, the step content moves down by the advisory's height plus 16dp.
            ui.error?.let {
                Advisory(it)
                Spacer(Modifier.height(16.dp))
            }

            when (ui.step) {
                // The picker's permission state combines three flags: whether availability is
                // anything other than PERMISSION_MISSING, whether the request was already made,
                // and whether a rationale should be shown.
                Step.PRINTER -> PrinterPicker(
                    ui,
                    viewModel,
                    context,
                    BluetoothPermissionRules.state(
                        ui.availability != PrinterDirectory.Availability.PERMISSION_MISSING,
                        permissionAsked.value,
                        permissionRationale.value,
                    ),
                    {
                        // The asked flag is set before launching, so the permission state computed
                        // on the next recomposition already counts the request as made.
                        permissionAsked.value = true
                        permissionLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
                    },
                )

                Step.WIDTH -> WidthPicker(viewModel)
                Step.TEST -> TestStep(ui, viewModel, context)
                // The answer is passed to answerAccents together with the context. The CUT step
                // below instead passes its answer through a method reference, without a context.
                Step.ACCENTS -> Question(
                    "¿Se ven bien los acentos y la eñe? Busca la línea que " +
                        "dice «Acentos»: debe leerse áéíóú ÁÉÍÓÚ ñÑ üÜ, sin signos de " +
                        "interrogación.",
                    "Sí, se ven bien",
                    "No, salen raros",
                ) { viewModel.answerAccents(it, context) }

                Step.CUT -> Question(
                    "¿La impresora cortó el papel sola al terminar?",
                    "Sí, tiene cuchilla",
                    "No, hay que rasgarlo",
                    viewModel::answerCut,
                )

                // TEAR uses its own question composable rather than Question, but like ACCENTS it
                // sends the context along with the answer.
                Step.TEAR -> TearQuestion { viewModel.answerTear(it, context) }
                // onSaved runs only when finish invokes the callback it receives, not at the
                // moment the button is pressed.
                Step.DONE -> DoneStep(ui) { viewModel.finish(context) { onSaved() } }
            }

            Spacer(Modifier.height(24.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onDismiss) { Text("Cerrar") }
                // Close always appears and calls onDismiss without involving the view model. Back
                // is shown only on WIDTH, TEST, ACCENTS, CUT and TEAR.
                if (ui.step != Step.PRINTER && ui.step != Step.DONE) {
                    TextButton(onClick = viewModel::back) { Text("Atrás") }
                }
            }
        }
    }
}

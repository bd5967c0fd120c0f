/*
 * Draws the content of a row-scoped button slot: an 18dp print icon, an 8dp gap, and a label
 * chosen from the nullable printer binding this was built with.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.printing.PrinterBinding

// Label of the printer card button: icon plus a text that depends on whether a printer is bound.
internal class PrinterSetupPrinterCardClosure1x1x2x1(
    private val binding: PrinterBinding?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // A null binding means no printer is set up yet, so the label offers configuration; any
        // non-null binding offers changing or testing instead.
        Text(if (binding == null) "Configurar impresora" else "Cambiar o probar")
    }
}

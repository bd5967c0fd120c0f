/*
 * Printer setup button content: an 18 dp print icon, then hardcoded Spanish text rather than a
 * string resource.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Without a tint argument the icon follows the surrounding content color; its null description
 * leaves the label to carry meaning.
 */
internal val readyCapturePrinterButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(text = "Configurar impresora", modifier = Modifier.padding(start = 8.dp))
}

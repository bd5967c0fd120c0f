/*
 * Home-navigation button content: a single fixed Spanish label, with no icon or spacing.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val readySpeakerHomeButtonContent: @Composable RowScope.() -> Unit = {
    Text("Ir a Inicio")
}

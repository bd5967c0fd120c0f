/*
 * Button content offering entry in speaker mode: one hardcoded Spanish label, no icon or padding.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val subscriptionSpeakerButtonContent: @Composable RowScope.() -> Unit = {
    Text("Entrar como altavoz")
}

/*
 * Wraps a back callback as a composable lambda that draws an arrow icon button, and tapping the
 * button runs that callback.
 */
package pe.velveno.paymentagent.ui.screens.team

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Botón para volver atrás. */
internal class InviteTeamScreenInviteTeamScreenClosure1x1(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the description labels
            // the icon for screen readers.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
        }
    }
}

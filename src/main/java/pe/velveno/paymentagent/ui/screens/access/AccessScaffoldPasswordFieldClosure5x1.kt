/*
 * Draws the password field's show/hide eye icon; the visibility flag fixed at construction picks
 * both the image and its spoken label, so a changed flag needs a new instance.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Ojo para mostrar/ocultar la contraseña (icono del campo de contraseña). */
internal class AccessScaffoldPasswordFieldClosure5x1(private val visible: Boolean) {
    @Composable
    operator fun invoke() {
        // The icon shows the action a tap would take: while the password is visible it offers
        // hiding it, and otherwise showing it.
        Icon(
            imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible) "Ocultar contraseña" else "Mostrar contraseña",
        )
    }
}

/*
 * Draws the trailing eye icon for a password field from a single visible flag fixed at
 * construction, so a changed flag needs a new instance; the image and the spoken description are
 * chosen together.
 */
package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Icono que alterna la visibilidad de la contraseña.
internal class ChangePasswordScreenPasswordFieldClosure2x1(private val visible: Boolean) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both choices follow the same flag: true gives VisibilityOff with the hide description,
        // and false gives Visibility with the show description.
        Icon(
            imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            contentDescription = if (visible) "Ocultar contraseña" else "Mostrar contraseña",
        )
    }
}

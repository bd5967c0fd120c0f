/*
 * Wraps a back callback as a composable lambda that draws the top bar's arrow button; a tap calls
 * onBack directly, and the class holds no state of its own.
 */
package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Botón de navegación hacia atrás de la barra superior.
internal class ChangePasswordScreenChangePasswordScreenClosure1x1(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The arrow mirrors automatically for right-to-left layouts, and screen readers announce
        // its Spanish description.
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Regresar",
            )
        }
    }
}

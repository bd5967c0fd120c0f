package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Icono de volver de la barra superior.
internal object ChangePasswordScreenLambda2 : @Composable () -> Unit {
    /**
     * `contentDescription` gives screen readers a label for this icon-only button.
     */
    @Composable
    override fun invoke() {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }
}

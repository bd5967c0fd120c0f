package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Título del diálogo de cierre de sesión.
internal object AccountScreenLambda5 : @Composable () -> Unit {
    /**
     * The logout dialog has no body text; this title is all it says.
     */
    @Composable
    override fun invoke() {
        Text("¿Cerrar sesión?")
    }
}

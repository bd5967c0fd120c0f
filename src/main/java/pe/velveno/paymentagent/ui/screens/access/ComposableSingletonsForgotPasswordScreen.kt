/*
 * Holds two fixed Text composables for the forgot-password screen: a label, and a link text cut
 * short with an ellipsis. Each is built once and reused.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text lambdas for the forgot-password screen.
object ComposableSingletonsForgotPasswordScreen {
    internal val `lambda-1`: @Composable () -> Unit = {
        Text(text = "Enlace recibido")
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Text(text = "https://panel.agente.example/restablecer/\u2026")
    }
}

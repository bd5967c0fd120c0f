/*
 * Holds two fixed label composables for the signup screen, one for the business name and one for
 * the user's own name. Each is built once and shared.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text lambdas for the signup screen.
object ComposableSingletonsSignupScreen {
    internal val `lambda-1`: @Composable () -> Unit = {
        Text(text = "Nombre del negocio")
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Text(text = "Tu nombre")
    }
}

/*
 * Holds two fixed Text composables for the Google business-completion screen: a business-name
 * label and a note saying that the user's name and email come from Google.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared text lambdas for the Google business-completion screen.
object ComposableSingletonsGoogleCompleteBusinessScreen {
    internal val `lambda-1`: @Composable () -> Unit = {
        Text(text = "Nombre del negocio")
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Text(text = "Tu nombre y correo vienen de Google.")
    }
}

/*
 * Supplies the forgot-password prompt as a RowScope composable, the receiver a Material button's
 * content slot expects. It is created once and reused.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text button content for the login screen.
object ComposableSingletonsLoginScreen {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(text = "\u00bfOlvidaste tu contrase\u00f1a?")
    }
}

package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Text button content for the Google invitation screen.
object ComposableSingletonsGoogleInvitationFoundScreen {
    /**
     * RowScope receiver lets this be passed straight into a button's content slot.
     */
    internal val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(text = "Usar otra cuenta")
    }
}

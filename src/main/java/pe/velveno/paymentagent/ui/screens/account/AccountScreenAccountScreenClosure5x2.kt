/*
 * Draws the sign-out button's content from the held state: a small spinner while isSigningOut is
 * true, else "Cerrar sesión" text.
 */
package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AccountScreenAccountScreenClosure5x2(private val uiState: State<AccountUiState>): @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
            // Reading value during composition subscribes this content, so flipping isSigningOut
            // redraws it.
            if (this.uiState.value.isSigningOut) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
            } else {
                // The colour comes from the enclosing MaterialTheme's scheme and follows whatever
                // theme wraps the screen.
                Text(
                    text = "Cerrar sesión",
                    color = MaterialTheme.colorScheme.error
                )
            }
    }
}

/*
 * Composable content for a row-scoped slot, built once around a State holder and evaluated again
 * on each invocation, so it switches between a spinner and a label as sign-out progresses.
 */
package pe.velveno.paymentagent.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Contenido del botón de cerrar sesión: indicador de progreso mientras se cierra la sesión.
internal class SettingsScreenSettingsScreenClosure12x2(
    private val uiState: State<SettingsUiState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Reading value here rather than at construction subscribes this content to state changes
        // and keeps the choice current.
        if (uiState.value.isSigningOut) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
            )
        } else {
            Text("Cerrar sesión", color = MaterialTheme.colorScheme.error)
        }
    }
}

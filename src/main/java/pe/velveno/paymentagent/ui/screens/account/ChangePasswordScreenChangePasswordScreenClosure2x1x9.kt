/*
 * Supplies the save button's row content from the shared ChangePasswordUiState. It holds the State
 * itself, not a snapshot, so the same instance stays current as the form moves into and out of
 * submitting.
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

// Contenido del botón de guardar: indicador de progreso mientras se envía.
internal class ChangePasswordScreenChangePasswordScreenClosure2x1x9(private val uiState: State<ChangePasswordUiState>) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading uiState.value inside the composable subscribes this content to the State, so a
        // change to submitting recomposes it and swaps the label without building a new closure.
        if (uiState.value.submitting) {
            // A 20 dp spinner with a 2 dp stroke stays about text height, and onPrimary is the
            // theme's content color for primary surfaces.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text("Guardar")
        }
    }
}

/*
 * Draws the submit button's content from the current UI state. A small progress spinner shows
 * while a submission is running; otherwise the action label shows.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SubscriptionPayScreenSubscriptionPayScreenClosure3x1x8 (
    private val uiState: State<SubscriptionPayUiState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope,
    ) {
        rowScope.run {
            // Reading uiState.value during composition subscribes this lambda to the state, so it
            // recomposes when submitting changes and the spinner and label swap.
            if (uiState.value.submitting) {
                // The 20dp size with a 2dp stroke keeps the spinner inside the button, and
                // onPrimary matches content drawn on primary color.
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Generar monto de pago")
            }
        }
    }
}

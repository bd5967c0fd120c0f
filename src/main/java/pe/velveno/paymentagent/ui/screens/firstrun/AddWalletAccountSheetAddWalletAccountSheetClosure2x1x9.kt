/*
 * Draws the submit button's content from isSubmittingState, reading it on each composition so the
 * content swaps whenever the flag changes.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Submit button content: a progress indicator while submitting, otherwise the label.
internal class AddWalletAccountSheetAddWalletAccountSheetClosure2x1x9(
    private val isSubmittingState: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (isSubmittingState.value) {
            // onPrimary is the scheme's content colour for primary surfaces; the 20dp size and 2dp
            // stroke keep the indicator small within the button.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp
            )
        } else {
            Text("Agregar")
        }
    }
}

/*
 * Renders a centred notice that a screen is still being built, with the given route shown beneath
 * it in monospace.
 */
package pe.velveno.paymentagent.ui.screens.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun PlaceholderScreen(
    route: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp)
) {
    // Padding order matters: contentPadding (such as scaffold insets) applies first, then the box
    // fills what remains, then a 24 dp margin. For example, a top contentPadding of 56 dp insets
    // the content area by 80 dp from the top.
    Box(
        modifier = modifier
            .padding(contentPadding)
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        // Arrangement.Top only stacks the two texts. The box still centres the column as a whole.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium,
                text = "Pantalla en construcción"
            )
            // The route is shown as given. An empty route leaves only the 8 dp gap under the
            // heading.
            Text(
                modifier = Modifier.padding(top = 8.dp),
                textAlign = TextAlign.Center,
                fontFamily = FontFamily.Monospace,
                text = route,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

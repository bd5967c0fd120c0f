/*
 * Keeps the fixed composable content blocks for the waiting screen (a title, a back icon and
 * several button labels) as values of one object, so each access returns the same lambda instance
 * rather than building a new one. Blocks with a RowScope receiver lay their children out in a row,
 * in order.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Composable lambdas cacheadas para [SubscriptionWaitingScreen]. */
object `ComposableSingletons$SubscriptionWaitingScreenKt` {
    /**
     * Takes no receiver and only shows the waiting title text.
     */
    internal val lambda_1: @Composable () -> Unit =
        {
            Text("Esperando tu pago")
        }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, and its description gives
     * screen readers a label.
     */
    internal val lambda_2: @Composable () -> Unit =
        {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
        }

    internal val lambda_3: @Composable RowScope.() -> Unit =
        {
            Text("Reintentar")
        }

    /**
     * The icon's description is null because the text beside it already names the action. The 6 dp
     * start padding spaces the text away from the 18 dp icon.
     */
    internal val lambda_4: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Filled.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
            Text("Copiar monto", modifier = Modifier.padding(start = 6.dp))
        }

    /**
     * Uses the same icon-and-text layout as lambda_4, with a shorter label.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit =
        {
            Icon(Icons.Filled.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
            Text("Copiar", modifier = Modifier.padding(start = 6.dp))
        }

    /**
     * The accented letter is written as a Unicode escape, so it renders the same whatever the
     * source file's encoding.
     */
    internal val lambda_6: @Composable RowScope.() -> Unit =
        {
            Text("Ya pagu\u00e9 y no se confirma")
        }

    internal val lambda_7: @Composable RowScope.() -> Unit =
        {
            Text("Entendido")
        }
}

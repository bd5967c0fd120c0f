/*
 * Sample alias used as hint text; fixed, not a string resource.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val walletAliasPlaceholder: @Composable () -> Unit = {
    Text("Yape principal")
}

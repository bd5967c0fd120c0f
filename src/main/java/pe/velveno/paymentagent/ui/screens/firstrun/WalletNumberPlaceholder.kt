/*
 * Sample number in three groups of three digits for hint text.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val walletNumberPlaceholder: @Composable () -> Unit = {
    Text("987 654 321")
}

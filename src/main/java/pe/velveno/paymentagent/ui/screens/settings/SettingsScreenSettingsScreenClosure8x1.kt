/*
 * Composable slot content that draws a back-arrow icon button and runs onBack when tapped; the
 * auto-mirrored icon flips in right-to-left layouts, and "Atrás" labels it for accessibility.
 */
package pe.velveno.paymentagent.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsScreenSettingsScreenClosure8x1(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Atrás")
        }
    }
}

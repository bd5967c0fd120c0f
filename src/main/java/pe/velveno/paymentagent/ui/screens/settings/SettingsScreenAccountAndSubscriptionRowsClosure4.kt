/*
 * Composable lambda object that captures the availability flag and fallback tint when it is built,
 * and draws the filled premium icon each time it is invoked.
 */
package pe.velveno.paymentagent.ui.screens.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Icono de suscripción: color primario si está disponible, si no el tono deshabilitado.
internal class SettingsScreenAccountAndSubscriptionRowsClosure4(
    private val available: Boolean,
    private val disabledTint: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // No content description, so accessibility services treat the icon as decorative.
        Icon(
            imageVector = Icons.Filled.WorkspacePremium,
            contentDescription = null,
            tint = if (available) MaterialTheme.colorScheme.primary else disabledTint,
        )
    }
}

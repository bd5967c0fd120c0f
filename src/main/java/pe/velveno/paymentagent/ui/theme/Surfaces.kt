package pe.velveno.paymentagent.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Card container color.
 *
 * Dark mode (dark surface):  surfaceContainer
 * Light mode:                surfaceContainerLow
 */
val ColorScheme.cardContainer: Color
    get() = if (surface.luminance() < 0.5f) surfaceContainer else surfaceContainerLow

/*
 * Draws a right-pointing arrow with no content description; the auto-mirrored icon flips to point
 * left in right-to-left layouts.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val readySpeakerArrowIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
}

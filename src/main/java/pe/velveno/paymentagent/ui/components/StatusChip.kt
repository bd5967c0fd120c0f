/*
 * Draws a rounded chip whose colours are chosen by a StatusTone through the two extension
 * functions below, which map each tone to a container and content colour. StatusChip reads both
 * colours once, paints the container behind the padded row, and tints the optional icon and the
 * label with the same content colour. INFO follows the Material tertiary pair, so it changes with
 * the theme, while every other tone uses fixed StatusColors values.
 */
package pe.velveno.paymentagent.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import pe.velveno.paymentagent.ui.theme.StatusColors

/**
 * Small rounded status chip (with optional leading icon) in one of the theme's fixed colour pairs.
 * The color mapping is centralised here so every status indicator using it matches.
 */
@Composable
fun StatusChip(
    label: String,
    tone: StatusTone,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    // Both colours come from the same tone, so the container and content stay a matched pair; a
    // new StatusTone value needs a branch in both mappings, because each when has no else.
    val container = tone.chipContainerColor()
    val content = tone.chipContentColor()
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = modifier
            .background(container, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // With no icon only the label is drawn; the icon has a null contentDescription, so
        // accessibility reads only the label text.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = content,
                modifier = Modifier.size(14.dp),
            )
        }
        Text(
            text = label,
            color = content,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
fun StatusTone.chipContainerColor(): Color = when (this) {
    StatusTone.POSITIVE -> StatusColors.activeGreenContainer
    StatusTone.NEUTRAL -> StatusColors.inactiveGrayContainer
    StatusTone.NEGATIVE -> StatusColors.revokedRedContainer
    StatusTone.AMBER -> StatusColors.ambiguousAmberContainer
    // INFO is the only tone read from MaterialTheme, which is why both mappings must be
    // @Composable.
    StatusTone.INFO -> MaterialTheme.colorScheme.tertiaryContainer
}

@Composable
fun StatusTone.chipContentColor(): Color = when (this) {
    StatusTone.POSITIVE -> StatusColors.activeGreen
    StatusTone.NEUTRAL -> StatusColors.inactiveGray
    StatusTone.NEGATIVE -> StatusColors.revokedRed
    StatusTone.AMBER -> StatusColors.ambiguousAmber
    StatusTone.INFO -> MaterialTheme.colorScheme.onTertiaryContainer
}

/*
 * Renders a rounded, full-width inline banner whose background and text/icon colors come from a
 * StatusTone through the two extension mappings below, both called by InfoBanner on each
 * composition. It lays out a leading icon, a title with an optional action label, and optional
 * detail text. When expandable is true and details are present, a saved expanded flag is toggled
 * by tapping the banner; that flag picks the chevron icon and decides whether the detail text
 * appears. Otherwise any details are always shown.
 */
package pe.velveno.paymentagent.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.ui.theme.StatusColors

/**
 * Neither mapping has an else branch, so each StatusTone value needs an entry here and in
 * bannerContentColor.
 */
@Composable
fun StatusTone.bannerContainerColor(): Color = when (this) {
    StatusTone.NEGATIVE -> MaterialTheme.colorScheme.errorContainer
    StatusTone.INFO -> MaterialTheme.colorScheme.tertiaryContainer
    StatusTone.POSITIVE -> StatusColors.activeGreenContainer
    // NEUTRAL y AMBER se resuelven a `…Container` en StatusColors.kt.
    StatusTone.NEUTRAL -> StatusColors.inactiveGrayContainer
    StatusTone.AMBER -> StatusColors.ambiguousAmberContainer
}

@Composable
fun StatusTone.bannerContentColor(): Color = when (this) {
    StatusTone.NEGATIVE -> MaterialTheme.colorScheme.onErrorContainer
    StatusTone.INFO -> MaterialTheme.colorScheme.onTertiaryContainer
    // POSITIVE also uses the strong accent as content color rather than a container variant, like
    // NEUTRAL and AMBER below.
    StatusTone.POSITIVE -> StatusColors.activeGreen
    // NEUTRAL y AMBER usan el acento fuerte sobre la superficie, no son `*Container`.
    StatusTone.NEUTRAL -> StatusColors.inactiveGray
    StatusTone.AMBER -> StatusColors.ambiguousAmber
}

/**
 * Banner inline no bloqueante. Usa un par de tokens
 * `*Container`/`on*Container` según el tono semántico; no aporta color propio.
 *
 * @param details cuando se provee con [expandable] en `true`, el banner se
 *   vuelve tappable y muestra/oculta el texto detallado bajo la fila principal.
 */
@Composable
fun InfoBanner(
    tone: StatusTone,
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    details: String? = null,
    actionLabel: String? = null,
    onActionClick: (() -> Unit)? = null,
    expandable: Boolean = false,
) {
    // Estado de expansión del detalle; se guarda con `rememberSaveable`.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // Cuando es expandible, el banner entero es la superficie tappable que
    // muestra u oculta el texto detallado.
    val contentColor = tone.bannerContentColor()
    // Both conditions are required: with expandable true but details null, the banner is not
    // clickable and shows no chevron.
    val expandModifier = if (expandable && details != null) {
        Modifier.clickable { expanded = !expanded }
    } else {
        Modifier
    }
    // Padding comes after the clickable and background, so the whole padded area is tappable and
    // colored.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = modifier
            .fillMaxWidth()
            .background(tone.bannerContainerColor(), RoundedCornerShape(12.dp))
            .then(expandModifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description; the title text carries the meaning for
            // accessibility.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = contentColor)
            // The weight makes this row take the width left after the leading icon, which keeps
            // the chevron at the trailing edge.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
            ) {
                // With fill = false, a long title shrinks or wraps to leave room for the action
                // label, but a short title does not push the label to the far end.
                Text(
                    text = title,
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (actionLabel != null) {
                    // The label is clickable only when onActionClick is given; inside an
                    // expandable banner its own clickable handles taps on it instead of the
                    // toggle.
                    Text(
                        text = " · $actionLabel",
                        color = contentColor,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .then(if (onActionClick != null) Modifier.clickable(onClick = onActionClick) else Modifier)
                            .padding(vertical = 2.dp),
                    )
                }
            }
            if (expandable && details != null) {
                Icon(
                    if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    // Se anuncia "Ver detalle" / "Ocultar detalle" según el estado actual.
                    contentDescription = if (expanded) "Ocultar detalle" else "Ver detalle",
                    modifier = Modifier
                        .padding(start = 6.dp)
                        .size(20.dp),
                    tint = contentColor,
                )
            }
        }
        // Example: expandable false with details shows them always; expandable true shows them
        // only while expanded is true.
        if (details != null && (!expandable || expanded)) {
            Text(
                text = details,
                color = contentColor,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 30.dp, top = 4.dp),
            )
        }
    }
}

package pe.velveno.paymentagent.ui.components

import android.graphics.Color as AndroidColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.ui.theme.StatusColors
import pe.velveno.paymentagent.util.formatTimeOfDay
import pe.velveno.paymentagent.util.humanizeRelative

/** Formats a Soles amount: "S/ 100.00". */
fun formatSoles(amount: Double): String = "S/ %.2f".format(Locale.ROOT, amount)

/**
 * A payment feed row.
 *
 * The row is tappable (it EXPANDS inline — `onRowClick` + `expanded` are wired
 * by the caller) and shows a trailing replay button that re-plays the voice
 * announcement on demand (`ReplayVoiceButton`) and a reprint button
 * (`ReprintButton`). Their states come from the parent screen.
 */
@Composable
fun PaymentRow(
    notification: NotificationRead,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    onRowClick: (() -> Unit)? = null,
    onReplayClick: (() -> Unit)? = null,
    isPlaying: Boolean = false,
    replayEnabled: Boolean = true,
    onReprintClick: (() -> Unit)? = null,
    isPrinting: Boolean = false,
    reprintEnabled: Boolean = true,
) {
    // clickable comes before padding, so the tap target and ripple cover the padded area too. A
    // null onRowClick leaves the row non-interactive.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onRowClick != null) Modifier.clickable(onClick = onRowClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WalletAvatar(
                name = notification.wallet_provider_display_name
                    ?: notification.wallet_provider_code,
                colorHex = notification.wallet_provider_color,
            )
            // weight(1f) gives this column only the width left after the avatar, amount and
            // buttons are measured. Long payer names therefore ellipsize instead of pushing the
            // amount off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
            ) {
                Text(
                    text = notification.payer_name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val provider = notification.wallet_provider_display_name
                        ?: notification.wallet_provider_code
                    Text(
                        text = buildString {
                            // The " · " separator appears only with a non-blank provider. When
                            // both the display name and the code are null or blank, only the
                            // relative time shows.
                            if (!provider.isNullOrBlank()) append("$provider · ")
                            append(humanizeRelative(notification.captured_at))
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    MatchStatusIcon(
                        status = notification.match_status,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
                // A null or blank device label adds no line, so the row keeps two lines of text.
                notification.device_label?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // formatSoles uses Locale.ROOT, so the decimal separator is always '.' whatever the
            // device locale. For example, 100.5 renders as "+S/ 100.50".
            Text(
                text = "+" + formatSoles(notification.amount),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            // Each trailing control is composed only when its callback is supplied. Callers opt in
            // per button.
            if (onReplayClick != null) {
                ReplayVoiceButton(
                    isPlaying = isPlaying,
                    enabled = replayEnabled,
                    payerName = notification.payer_name,
                    onClick = onReplayClick,
                )
            }
            if (onReprintClick != null) {
                ReprintButton(
                    isPrinting = isPrinting,
                    enabled = reprintEnabled,
                    payerName = notification.payer_name,
                    onClick = onReprintClick,
                )
            }
            // The chevron shows only when the row can expand, so it never suggests an action that
            // does nothing.
            if (onRowClick != null) {
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "Ocultar detalle" else "Ver detalle",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // PaymentDetail is composed only while expanded, apart from the exit animation. Collapsed
        // rows carry no detail content.
        AnimatedVisibility(visible = expanded) {
            PaymentDetail(read = notification)
        }
    }
}

/**
 * The expanded detail panel: the raw notification text in a
 * surfaceContainerHighest inset, the captured → received times, and the match
 * status.
 */
@Composable
private fun PaymentDetail(read: NotificationRead) {
    // 52dp is the 40dp default avatar plus the 12dp start padding of the text column. Changing
    // either breaks the alignment.
    Column(
        modifier = Modifier
            .padding(start = 52.dp, top = 8.dp, end = 4.dp), // aligned under the row text
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colorScheme.surfaceContainerHighest,
                    RoundedCornerShape(10.dp),
                )
                .padding(10.dp),
        ) {
            // Blank parts are dropped so no empty line appears. If both are blank, the inset box
            // is empty.
            val raw = listOf(read.raw_title, read.raw_text)
                .filter { it.isNotBlank() }
                .joinToString("\n")
            Text(
                text = raw,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace,
            )
        }
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "Recibido" shows captured_at and "Sincronizado" shows received_at, in that order.
            Text(
                text = "Recibido " + formatTimeOfDay(read.captured_at),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = "Sincronizado " + formatTimeOfDay(read.received_at),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        MatchStatusChip(read = read)
    }
}

/**
 * The match-status indicator shown in the EXPANDED detail only: a chip with
 * the similarity score ("Emparejado · 92% similitud" / "Ambiguo · 60% similitud").
 * Hidden for any status other than `matched` or `ambiguous`.
 */
@Composable
private fun MatchStatusChip(read: NotificationRead) {
    // lowercase() uses the invariant locale, so "MATCHED" and "matched" are treated alike. This
    // status set must stay in step with MatchStatusIcon.
    val status = read.match_status.lowercase()
    if (status != "matched" && status != "ambiguous") return
    val isMatched = status == "matched"
    val label = buildString {
        append(if (isMatched) "Emparejado" else "Ambiguo")
        // The score is printed directly with a percent sign, so it must already be on a 0–100
        // scale. toInt truncates, so 92.7 shows as "92%". A null score shows the label alone.
        read.match_similarity_score?.let { append(" · ${it.toInt()}% similitud") }
    }
    StatusChip(
        label = label,
        tone = if (isMatched) StatusTone.POSITIVE else StatusTone.AMBER,
        icon = if (isMatched) Icons.Filled.Check else Icons.Filled.Warning,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * The collapsed row's match-status indicator: a small check (matched) or
 * warning (ambiguous) next to the relative time. Hidden for any other status.
 */
@Composable
private fun MatchStatusIcon(status: String, modifier: Modifier = Modifier) {
    val normalized = status.lowercase()
    // Any status other than matched or ambiguous emits nothing, leaving no gap beside the time.
    if (normalized != "matched" && normalized != "ambiguous") return
    val isMatched = normalized == "matched"
    Icon(
        imageVector = if (isMatched) Icons.Filled.Check else Icons.Filled.Warning,
        contentDescription = if (isMatched) "Emparejado" else "Ambiguo",
        modifier = modifier.size(14.dp),
        tint = if (isMatched) StatusColors.matchedGreen else StatusColors.ambiguousAmber,
    )
}

/**
 * The replay affordance: a trailing button on each row that re-speaks that
 * payment's voice announcement on demand. While THIS row's audio plays the
 * icon swaps to a small spinner; the button is disabled when the caller's
 * `enabled` is false and while playing.
 */
@Composable
private fun ReplayVoiceButton(
    isPlaying: Boolean,
    enabled: Boolean,
    payerName: String,
    onClick: () -> Unit,
) {
    // Disabling while playing stops repeated taps from restarting the announcement mid-play.
    IconButton(onClick = onClick, enabled = enabled && !isPlaying) {
        if (isPlaying) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Escuchar el anuncio del pago de $payerName",
                tint = if (enabled) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                },
            )
        }
    }
}

/**
 * The reprint affordance (cloned from [ReplayVoiceButton]): a print icon on
 * each row that triggers a reprint of that payment's receipt. While THIS row's
 * reprint runs the icon swaps to a small spinner; the button is disabled when
 * the caller's `enabled` is false and while printing.
 */
@Composable
private fun ReprintButton(
    isPrinting: Boolean,
    enabled: Boolean,
    payerName: String,
    onClick: () -> Unit,
) {
    // Disabling while printing stops a second tap from queuing another reprint of the same
    // receipt.
    IconButton(onClick = onClick, enabled = enabled && !isPrinting) {
        if (isPrinting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Print,
                contentDescription = "Reimprimir el recibo del pago de $payerName",
                tint = if (enabled) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                },
            )
        }
    }
}

/**
 * A circle (40dp by default) in the wallet's brand colour (from the
 * `wallet_provider_color` field, falling back to surfaceContainerHighest when
 * missing or unparseable) with the provider's uppercased initial as text.
 */
@Composable
fun WalletAvatar(
    name: String?,
    colorHex: String?,
    modifier: Modifier = Modifier,
    size: Int = 40,
) {
    // Keyed on colorHex, so the string is parsed again only when it changes. parseColor throws on
    // malformed input, and runCatching turns that into null, as it does a null hex.
    val parsedColor = remember(colorHex) {
        colorHex?.let { runCatching { Color(AndroidColor.parseColor(it)) }.getOrNull() }
    }
    // Components are 0–1, and a weighted sum above 0.6 counts as light. Pure green scores 0.587
    // and gets white text; yellow scores 0.886 and gets dark text; the fallback colour goes
    // through the same test.
    val backgroundColor = parsedColor ?: MaterialTheme.colorScheme.surfaceContainerHighest
    // trim keeps leading spaces from producing a blank initial. A null, empty or all-space name
    // shows "?".
    val letter = name?.trim()?.firstOrNull()?.uppercase(Locale.ROOT) ?: "?"
    // A light wallet brand colour gets dark text for contrast.
    val contentColor = if (backgroundColor.luminanceIsLight()) Color(0xFF1B1C1B) else Color.White

    Box(
        modifier = modifier
            .size(size.dp)
            .background(backgroundColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = letter,
            style = MaterialTheme.typography.titleMedium,
            color = contentColor,
        )
    }
}

/** Rec. 601 luma — which avatar-letter colour reads on the wallet's colour. */
private fun Color.luminanceIsLight(): Boolean =
    (red * 0.299 + green * 0.587 + blue * 0.114) > 0.6

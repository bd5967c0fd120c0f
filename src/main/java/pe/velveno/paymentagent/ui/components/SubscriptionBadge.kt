package pe.velveno.paymentagent.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import pe.velveno.paymentagent.data.repository.SubscriptionRules

/**
 * Small subscription status badge. Rendered from the shared [SubscriptionRules.Badge] state so the
 * wording/tone can't drift between screens.
 *
 * - [SubscriptionRules.Badge.Trialing] → "En prueba · N días" (informational)
 * - [SubscriptionRules.Badge.Active]   → "Activa" (green)
 * - [SubscriptionRules.Badge.PastDue]  → "Pago vencido" (amber)
 * - [SubscriptionRules.Badge.None]     → "Sin suscripción activa" (red)
 */
@Composable
fun SubscriptionBadge(badge: SubscriptionRules.Badge, modifier: Modifier = Modifier) {
    val (label, tone) = when (badge) {
        is SubscriptionRules.Badge.Trialing -> {
            val d = badge.daysLeft
            // A null daysLeft omits the count. Only 1 takes the singular "día"; 0 reads "En prueba
            // · 0 días".
            val label = when {
                d == null -> "En prueba"
                d == 1 -> "En prueba · 1 día"
                else -> "En prueba · $d días"
            }
            label to StatusTone.INFO
        }
        SubscriptionRules.Badge.Active -> "Activa" to StatusTone.POSITIVE
        SubscriptionRules.Badge.PastDue -> "Pago vencido" to StatusTone.AMBER
        SubscriptionRules.Badge.None -> "Sin suscripción activa" to StatusTone.NEGATIVE
    }
    StatusChip(label = label, tone = tone, modifier = modifier)
}

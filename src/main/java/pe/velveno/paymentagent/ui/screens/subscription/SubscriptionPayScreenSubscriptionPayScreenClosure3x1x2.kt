/*
 * Renders a plan summary inside a column scope, showing the plan name, a sentence on when access
 * starts, and the price. The price line comes from planPriceLine and is cut at the first " /" so
 * only the amount remains. For example, "20.00 / mes" becomes "20.00". If the text has no " /",
 * substringBefore keeps the whole string.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.data.remote.dto.PlanRead

internal class SubscriptionPayScreenSubscriptionPayScreenClosure3x1x2 (
    private val plan: PlanRead,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
    ) {
        columnScope.run {
            Column(Modifier.padding(16.dp)) {
                Text(
                    plan.name,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // Matching ignores case, so "Monthly" or "MONTH" map to the 30-day text. Any other
                // interval, including an empty one, gets the generic activation message.
                val billingDuration = when (plan.billing_interval.lowercase()) {
                    "monthly", "month" -> "30 días desde que se confirma tu pago"
                    else -> "Se activa desde que se confirma tu pago"
                }
                Text(
                    billingDuration,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only the amount, without the billing period suffix
                Text(
                    planPriceLine(plan).substringBefore(" /"),
                    modifier = Modifier.padding(top = 10.dp),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

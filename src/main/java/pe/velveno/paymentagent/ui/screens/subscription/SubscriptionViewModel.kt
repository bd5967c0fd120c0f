package pe.velveno.paymentagent.ui.screens.subscription

import java.util.Locale

import pe.velveno.paymentagent.data.remote.dto.PlanRead

fun planPriceLine(plan: PlanRead): String {
    val amount = String.format(Locale.ROOT, "%.2f", plan.price_amount)
    val currencyPrefix = when {
        plan.price_currency.equals("PEN", ignoreCase = true) -> "S/"
        else -> plan.price_currency
    }
    val period = when (plan.billing_interval.lowercase(Locale.ROOT)) {
        "week", "weekly" -> "semana"
        "month", "monthly" -> "mes"
        "year", "yearly", "annual" -> "año"
        else -> plan.billing_interval
    }
    return "$currencyPrefix $amount / $period"
}

/*
 * Immutable snapshot of what the home screen shows: loading and refresh flags, collection totals,
 * notifications, an error text, an incoming payment and an optional subscription banner.
 */
package pe.velveno.paymentagent.ui.screens.home

import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.SubscriptionRules

/**
 * Totals default to null, meaning not known yet, and isLoading defaults to true, so a fresh state
 * renders as loading.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val recaudoToday: Double? = null,
    val paymentsToday: Int? = null,
    val recaudoWeek: Double? = null,
    val recaudoMonth: Double? = null,
    val recaudoAll: Double? = null,
    val notifications: List<NotificationRead> = emptyList(),
    val errorMessage: String? = null,
    /** Pago entrante capturado. */
    val incomingPayment: PaymentEvents.Payment? = null,
    /** Banner de suscripción; null = sin banner. */
    internal val subscriptionBanner: SubscriptionRules.BannerVariant? = null
)

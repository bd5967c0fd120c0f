package pe.velveno.paymentagent.ui.screens.speaker

import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.remote.dto.RecaudoByWalletRead
import pe.velveno.paymentagent.data.repository.SubscriptionRules

/**
 * Estado de la pantalla Speaker principal.
 *
 * Cada `null` significa "no disponible". La UI debe tolerar ausencia con
 * empty-state, no asumir cero.
 */
data class SpeakerHomeUiState(
    val isLoading: Boolean = true,
    /** Pull-to-refresh en progreso · indicator separado del skeleton inicial. */
    val isRefreshing: Boolean = false,
    val organizationName: String? = null,

    // ─── Recaudo ───────────────────────────────────────────────────────────
    /** Resumen del día actual. */
    val today: CashSummaryRead? = null,
    /** Agregado por billetera de la org · vacío si no disponible. */
    val byWalletToday: List<RecaudoByWalletRead> = emptyList(),
    /** Recaudo total semana actual · null si no disponible. */
    val recaudoWeek: Double? = null,
    /** Recaudo total mes actual · null si no disponible. */
    val recaudoMonth: Double? = null,
    /** Recaudo histórico total · null si no disponible. */
    val recaudoAll: Double? = null,

    // ─── Notificaciones ────────────────────────────────────────────────────
    /** Lista de notificaciones. */
    val notifications: List<NotificationRead> = emptyList(),

    // ─── Estado transversal ────────────────────────────────────────────────
    /** Mensaje humano-legible del último error · null si todo OK. */
    val errorMessage: String? = null,
    /** Payment recibido del servidor. */
    val incomingPayment: PaymentEvents.Payment? = null,
    /** Momento de la última carga exitosa. */
    val lastLoadedAt: Long? = null,
    /** Si la org del caller tiene habilitadas las confirmaciones por voz ·
     *  `null` mientras no se conoce. */
    val voiceEnabledForOrganization: Boolean? = null,
    /** Variante del banner de vencimiento de suscripción · `null` = no mostrar. */
    val subscriptionBanner: SubscriptionRules.BannerVariant? = null,
    /** Si el caller tiene rol OWNER o ADMIN. */
    val isOwnerOrAdmin: Boolean = false,
)

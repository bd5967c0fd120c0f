package pe.velveno.paymentagent.ui.screens.speaker

import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import java.time.LocalDate

/**
 * Estado inmutable del historial de la organización.
 */
data class OrgHistoryUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val organizationName: String? = null,
    val dateFilter: OrgHistoryDateFilter = OrgHistoryDateFilter.TODAY,
    /** Día elegido; solo significativo con [OrgHistoryDateFilter.CUSTOM_DAY]. */
    val customDay: LocalDate? = null,
    /** Código de la billetera filtrada o null = todas. */
    val walletFilter: String? = null,
    val wallets: List<OrgWalletChip> = emptyList(),
    /** Número filtrado o null = todos. */
    val phoneFilter: String? = null,
    val phones: List<OrgPhoneChip> = emptyList(),
    val notifications: List<NotificationRead> = emptyList(),
    /** Día -> subtotales por billetera. */
    val daySubtotals: Map<String, DayWalletSubtotal> = emptyMap(),
    /** Id del elemento desplegado; null = ninguno. */
    val expandedId: Long? = null,
    /** URL del panel web; null si no hay. */
    val panelWebUrl: String? = null,
    val errorMessage: String? = null,
)

/*
 * Immutable history screen state: loading flags, date and wallet filters, loaded notifications,
 * daily totals keyed by string, the expanded row and error text.
 */
package pe.velveno.paymentagent.ui.screens.history

import java.time.LocalDate
import pe.velveno.paymentagent.data.remote.dto.NotificationDailyTotal
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/**
 * Defaults describe a first load: loading, the TODAY filter, nothing selected and empty
 * collections.
 */
data class HistoryUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val dateFilter: HistoryDateFilter = HistoryDateFilter.TODAY,
    /** Día único elegido (no rango de fechas). */
    val customDay: LocalDate? = null,
    val walletFilter: String? = null,
    val wallets: List<WalletChip> = emptyList(),
    val notifications: List<NotificationRead> = emptyList(),
    val dailyTotals: Map<String, NotificationDailyTotal> = emptyMap(),
    val expandedId: Long? = null,
    val panelWebUrl: String? = null,
    val errorMessage: String? = null,
)

package pe.velveno.paymentagent.ui.screens.speaker

import pe.velveno.paymentagent.util.DateRange
import pe.velveno.paymentagent.util.dayRange
import pe.velveno.paymentagent.util.lastSevenDaysRange
import pe.velveno.paymentagent.util.monthRange
import pe.velveno.paymentagent.util.todayRange
import pe.velveno.paymentagent.util.yesterdayRange
import java.time.LocalDate

// ── Paginación ───────────────────────────────────────────────

/** Máximo de días a los que se agrega el subtotal automático. */
private const val MAX_SUBTOTAL_DAYS = 7

private const val PAGE_SIZE = 50

/** Rango de fechas del filtro activo; sin día elegido, CUSTOM_DAY usa hoy. */
internal fun OrgHistoryUiState.currentRange(): DateRange = when (dateFilter) {
    OrgHistoryDateFilter.TODAY -> todayRange()
    OrgHistoryDateFilter.YESTERDAY -> yesterdayRange()
    OrgHistoryDateFilter.LAST_SEVEN_DAYS -> lastSevenDaysRange()
    OrgHistoryDateFilter.CURRENT_MONTH -> monthRange()
    OrgHistoryDateFilter.CUSTOM_DAY -> dayRange(customDay ?: LocalDate.now())
}

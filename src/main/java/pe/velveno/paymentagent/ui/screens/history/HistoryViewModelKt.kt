/*
 * Defines the history screen's shared paging and panel-path constants, and turns the selected date
 * filter into the concrete date range used for queries.
 */
@file:JvmName("HistoryViewModelKt")

package pe.velveno.paymentagent.ui.screens.history

import java.time.LocalDate

import pe.velveno.paymentagent.util.DateRange
import pe.velveno.paymentagent.util.dayRange
import pe.velveno.paymentagent.util.lastSevenDaysRange
import pe.velveno.paymentagent.util.monthRange
import pe.velveno.paymentagent.util.todayRange
import pe.velveno.paymentagent.util.yesterdayRange

/**
 * A page shorter than this size marks the end of results when more rows are loaded.
 */
internal const val PAGE_SIZE = 50
internal const val PANEL_WEB_DEFAULT_PATH = "/notifications"

internal fun HistoryUiState.currentRange(): DateRange =
    when (dateFilter) {
        HistoryDateFilter.TODAY -> todayRange()
        HistoryDateFilter.YESTERDAY -> yesterdayRange()
        HistoryDateFilter.LAST_SEVEN_DAYS -> lastSevenDaysRange()
        HistoryDateFilter.CURRENT_MONTH -> monthRange()
        // With no chosen custom day, the range falls back to today.
        HistoryDateFilter.CUSTOM_DAY -> dayRange(customDay ?: LocalDate.now())
    }

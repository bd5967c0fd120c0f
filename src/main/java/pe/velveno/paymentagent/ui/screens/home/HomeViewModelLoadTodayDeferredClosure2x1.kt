/*
 * Captures a HomeViewModel and the today DateRange, so a single cash summary request can run later
 * as a suspend function of a CoroutineScope.
 */
package pe.velveno.paymentagent.ui.screens.home

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead
import pe.velveno.paymentagent.util.DateRange

internal class HomeViewModelLoadTodayDeferredClosure2x1(
    private val viewModel: HomeViewModel,
    private val today: DateRange,
) : suspend (CoroutineScope) -> Result<CashSummaryRead> {
    /**
     * Passes today's start and end dates plus true, and returns getSummary's Result as is.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<CashSummaryRead> =
        viewModel.cashSummaryRepository.getSummary(today.startDate, today.endDate, true)
}

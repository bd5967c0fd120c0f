/*
 * Async block that load always runs; it shares its today range with the per-wallet block.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead
import pe.velveno.paymentagent.util.DateRange

/**
 * Fetches the summary for the given day range.
 */
internal class SpeakerHomeViewModelLoadTodayDeferredClosure2x1(
    private val viewModel: SpeakerHomeViewModel,
    private val today: DateRange
) : suspend (CoroutineScope) -> Result<CashSummaryRead> {
    /**
     * A success replaces today and, like notifications, can set lastLoadedAt; a failure keeps the
     * old summary and counts toward hasErrors.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<CashSummaryRead> =
        viewModel.feed.summary(today)
}

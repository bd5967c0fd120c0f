/*
 * Async block that SpeakerHomeViewModel.load runs only when includeSecondary is true, so
 * refreshLive skips it.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead
import pe.velveno.paymentagent.util.allTimeRange

/**
 * Fetches the grand-total summary across all time (no date filter).
 */
internal class SpeakerHomeViewModelLoadAllDeferredClosure2x1(
    private val viewModel: SpeakerHomeViewModel
) : suspend (CoroutineScope) -> Result<CashSummaryRead> {
    /**
     * Its total becomes recaudoAll; a failure keeps the previous value and counts toward
     * hasErrors.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<CashSummaryRead> =
        viewModel.feed.summary(allTimeRange())
}

/*
 * Async block that load runs only when includeSecondary is true, so refreshLive skips the weekly
 * figure.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead
import pe.velveno.paymentagent.util.weekRange

/**
 * Fetches the summary for the current week.
 */
internal class SpeakerHomeViewModelLoadWeekDeferredClosure2x1(
    private val viewModel: SpeakerHomeViewModel
) : suspend (CoroutineScope) -> Result<CashSummaryRead> {
    /**
     * The week total updates recaudoWeek; a failure keeps the old total and counts toward
     * hasErrors.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<CashSummaryRead> =
        viewModel.feed.summary(weekRange())
}

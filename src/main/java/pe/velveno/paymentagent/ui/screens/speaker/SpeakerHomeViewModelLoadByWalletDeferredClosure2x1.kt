/*
 * Async block that load always runs, even on refreshLive; it shares the today range that load
 * computes once with the today-summary block.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.RecaudoByWalletRead
import pe.velveno.paymentagent.util.DateRange

/**
 * Fetches the per-wallet totals for the given day range.
 */
internal class SpeakerHomeViewModelLoadByWalletDeferredClosure2x1(
    private val viewModel: SpeakerHomeViewModel,
    private val today: DateRange
) : suspend (CoroutineScope) -> Result<List<RecaudoByWalletRead>> {
    /**
     * A success replaces byWalletToday; a failure keeps the old list and counts toward hasErrors.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<List<RecaudoByWalletRead>> =
        viewModel.feed.byWallet(today)
}

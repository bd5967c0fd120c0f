/*
 * Lazy list item that shows the week, month and all-time collection totals from the UI state.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.ui.screens.home.SecondaryTotals

internal class SpeakerHomeScreenSpeakerHomeContentClosure1x6(private val uiState: SpeakerHomeUiState) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The three totals are passed by position in the order week, month, all-time, which must
        // match the order of SecondaryTotals' parameters.
        SecondaryTotals(this.uiState.recaudoWeek, this.uiState.recaudoMonth, this.uiState.recaudoAll);
    }
}

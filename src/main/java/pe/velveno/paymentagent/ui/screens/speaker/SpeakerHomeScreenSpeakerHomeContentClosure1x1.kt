/*
 * Lazy list item that shows the hero card built from the current UI state and the last data
 * timestamp, which may be null.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SpeakerHomeScreenSpeakerHomeContentClosure1x1(private val uiState: SpeakerHomeUiState, private val lastDataAt: Long?) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        HeroCard(this.uiState, this.lastDataAt);
    }
}

/*
 * Lazy list item that renders the captured message in the common error banner; the text is fixed
 * when this object is created.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

internal class SpeakerHomeScreenSpeakerHomeContentClosure1x2x1(private val message: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        ErrorBanner(this.message);
    }
}

/*
 * Lazy list item that shows an informational banner saying the store PC already announces
 * payments. Its action button runs the captured onAnnounceHereToo callback.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone

/** Offers to announce payments on this phone as well. */
internal class SpeakerHomeScreenSpeakerHomeContentClosure1x4(private val onAnnounceHereToo: () -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The banner only forwards the tap; any change to which device announces happens inside
        // the callback, not here.
        InfoBanner(StatusTone.INFO, Icons.Filled.Info, "La PC de la tienda ya anuncia los pagos.", actionLabel = "Anunciar aquí también", onActionClick = this.onAnnounceHereToo);
    }
}

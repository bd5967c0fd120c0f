/*
 * Lazy list item that shows the subscription banner taken from the UI state.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.ui.screens.home.SubscriptionBanner

internal class SpeakerHomeScreenSpeakerHomeContentClosure1x5(private val uiState: SpeakerHomeUiState, private val onOpenSubscription: () -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The !! throws if subscriptionBanner is null, so this item must only be added when the
        // state holds a banner.
        SubscriptionBanner(this.uiState.subscriptionBanner!!, this.onOpenSubscription);
    }
}

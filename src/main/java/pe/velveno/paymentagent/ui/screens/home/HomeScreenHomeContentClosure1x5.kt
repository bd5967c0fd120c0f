/*
 * Lazy-list item that shows ListenerDisconnectedBanner and forwards the captured
 * onOpenAutostartSettings callback to it. The LazyItemScope argument plays no part in the output.
 */
package pe.velveno.paymentagent.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenHomeContentClosure1x5(
    private val onOpenAutostartSettings: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    ListenerDisconnectedBanner(onOpenAutostartSettings)
  }
}

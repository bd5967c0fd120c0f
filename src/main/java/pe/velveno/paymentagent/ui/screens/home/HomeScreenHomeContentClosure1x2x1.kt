/*
 * Lazy-list item that shows ErrorBanner with the message fixed at construction. The LazyItemScope
 * argument is not used to lay it out.
 */
package pe.velveno.paymentagent.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

internal class HomeScreenHomeContentClosure1x2x1(
    private val message: String,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    ErrorBanner(message)
  }
}

/*
 * Lazy-list item content that renders HeroCard from the captured HomeUiState and does not use the
 * LazyItemScope it is given.
 */
package pe.velveno.paymentagent.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenHomeContentClosure1x1(
    private val uiState: HomeUiState,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    HeroCard(uiState)
  }
}

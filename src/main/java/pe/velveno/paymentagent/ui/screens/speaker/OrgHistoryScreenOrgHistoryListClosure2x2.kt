/*
 * Renders a lazy-list footer item: a small centered progress spinner whose composition also drives
 * paging through the supplied load-more callback.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Footer item showing a spinner; loads the next page whenever the list size changes. */
internal class OrgHistoryScreenOrgHistoryListClosure2x2(
    private val uiState: OrgHistoryUiState,
    private val onLoadMore: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
      // Keyed on the notification count, the effect runs when the footer first enters composition.
      // It runs again only after the count changes, so recompositions with the same size do not
      // call onLoadMore again. If the footer leaves composition and comes back, the effect is
      // relaunched.
      LaunchedEffect(uiState.notifications.size) {
        onLoadMore()
      }
      Box(
          modifier = Modifier.fillMaxWidth().padding(16.dp),
          contentAlignment = Alignment.Center,
      ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            strokeWidth = 2.dp,
        )
      }
    }
}

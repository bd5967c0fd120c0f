/*
 * Lazy-list item for the payments section that picks one of two cards from the state's
 * notifications list each time it composes.
 */
package pe.velveno.paymentagent.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class HomeScreenHomeContentClosure1x9(
    private val uiState: HomeUiState,
    private val playingNotificationId: Long?,
    private val onReplayVoice: (NotificationRead) -> Unit,
    private val printingNotificationId: Long?,
    private val canReprint: Boolean,
    private val onReprint: (NotificationRead) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // With an empty list the waiting card is shown, and the playing and printing ids, canReprint
    // and both callbacks are not used on this path.
    if (uiState.notifications.isEmpty()) {
      WaitingForPaymentsCard()
    } else {
      RecentPaymentsCard(
          uiState,
          playingNotificationId,
          onReplayVoice,
          printingNotificationId,
          canReprint,
          onReprint,
      )
    }
  }
}

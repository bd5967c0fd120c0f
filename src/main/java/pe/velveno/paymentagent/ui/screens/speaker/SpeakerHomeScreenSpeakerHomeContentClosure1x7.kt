/*
 * Lazy list item that picks between the empty-day card and the recent payments card based on
 * whether the notification list is empty. It passes along the playback and reprint state and their
 * callbacks.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/** Shows the recent payments, or the empty-day card when there are none. */
internal class SpeakerHomeScreenSpeakerHomeContentClosure1x7(private val uiState: SpeakerHomeUiState, private val onTestSpeaker: () -> Unit, private val playingNotificationId: Long?, private val onReplayVoice: (NotificationRead) -> Unit, private val printingNotificationId: Long?, private val canReprint: Boolean, private val onReprint: (NotificationRead) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // With zero notifications, only the speaker-test action is offered; with one or more, the
        // list card is shown instead.
        if (this.uiState.notifications.isEmpty()) {
            NoPaymentsTodayCard(this.onTestSpeaker);
        } else {
            // The playing and printing ids may be null and are passed to the card as received.
            RecentPaymentsCard(this.uiState.notifications, this.playingNotificationId, this.onReplayVoice, this.printingNotificationId, this.canReprint, this.onReprint);
        }
    }
}

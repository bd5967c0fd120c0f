/*
 * Holds the content arguments for the speaker home screen so the body can be rebuilt by invoking
 * this object. invoke passes the stored values unchanged to SpeakerHomeContent, so what gets drawn
 * depends only on what was captured at construction.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.speaker.AgentLease

/** Recomposition callback that runs the screen body again with the captured arguments. */
class SpeakerHomeScreenLambda5(
    val uiState: SpeakerHomeUiState,
    val decision: AgentLease.Decision,
    val isAnnouncing: Boolean,
    val playingNotificationId: Long?,
    val canReprint: Boolean,
    val printingNotificationId: Long?,
    val lastDataAt: Long?,
    val showBanner: Boolean,
    val onTestSpeaker: () -> Unit,
    val onAnnounceHereToo: () -> Unit,
    val onOpenSubscription: () -> Unit,
    val onReplayVoice: (NotificationRead) -> Unit,
    val onReprint: (NotificationRead) -> Unit,
    val `$changed`: Int,
    val `$changed1`: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The arguments follow the order of SpeakerHomeContent's parameters. Adding a parameter
        // there means adding a field here and passing it in the matching position.
        return SpeakerHomeContent(this.uiState, this.decision, this.isAnnouncing, this.playingNotificationId, this.canReprint, this.printingNotificationId, this.lastDataAt, this.showBanner, this.onTestSpeaker, this.onAnnounceHereToo, this.onOpenSubscription, this.onReplayVoice, this.onReprint);
    }
}

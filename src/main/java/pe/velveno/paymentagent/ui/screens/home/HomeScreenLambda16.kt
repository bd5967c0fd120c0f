/*
 * Composable content that holds one snapshot of every home-screen input and, when invoked, renders
 * HomeContent with each value passed through by name. All values are fixed at construction, so new
 * state or new callbacks take a new instance. HomeContent receives exactly the values this class
 * holds.
 */
package pe.velveno.paymentagent.ui.screens.home

import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.SubscriptionRules

/**
 * Nullable inputs such as hasNotificationAccess, subscriptionBanner and the session-ended strings
 * reach HomeContent unchanged, so null handling happens there or below.
 * HomeScreenHomeContentClosure1x6 accepts only a non-null variant.
 */
class HomeScreenLambda16(
    private val uiState: HomeUiState,
    private val playingNotificationId: Long?,
    private val printingNotificationId: Long?,
    private val canReprint: Boolean,
    private val deviceRevoked: Boolean,
    private val hasNotificationAccess: Boolean?,
    private val listenerDisconnected: Boolean,
    private val subscriptionBanner: SubscriptionRules.BannerVariant?,
    private val sessionEndedReason: String?,
    private val sessionOrganization: String?,
    private val onSignInAgain: () -> Unit,
    private val onGrantNotificationAccess: () -> Unit,
    private val onOpenAutostartSettings: () -> Unit,
    private val onOpenSubscription: () -> Unit,
    private val onSignInExpired: () -> Unit,
    private val onReplayVoice: (NotificationRead) -> Unit,
    private val onReprint: (NotificationRead) -> Unit,
    // Recomposition flags captured from the restart scope.
    changed: Int,
    defaults: Int,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Named arguments keep each value paired with the right parameter whatever HomeContent's
    // declaration order is. This matters because several parameters share a type: the two Long?
    // ids, the five () -> Unit callbacks and the two NotificationRead callbacks.
    HomeContent(
        uiState = uiState,
        playingNotificationId = playingNotificationId,
        printingNotificationId = printingNotificationId,
        canReprint = canReprint,
        deviceRevoked = deviceRevoked,
        hasNotificationAccess = hasNotificationAccess,
        listenerDisconnected = listenerDisconnected,
        subscriptionBanner = subscriptionBanner,
        sessionEndedReason = sessionEndedReason,
        sessionOrganization = sessionOrganization,
        onSignInAgain = onSignInAgain,
        onGrantNotificationAccess = onGrantNotificationAccess,
        onOpenAutostartSettings = onOpenAutostartSettings,
        onOpenSubscription = onOpenSubscription,
        onSignInExpired = onSignInExpired,
        onReplayVoice = onReplayVoice,
        onReprint = onReprint,
    )
  }
}

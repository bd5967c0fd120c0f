package pe.velveno.paymentagent.ui.navigation

import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.ui.screens.firstrun.SubscriptionBlockedScreen

/**
 * Servicio bloqueado. El estado llega en el argumento `status` de la ruta (por defecto `none`). CTAs según rol:
 *  - owner/admin: va a `subscription`.
 *  - resto: reactiva el modo speaker y vuelve a `first_run/ready_speaker`.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x3x7(
    private val sessionState: State<UserSessionStore.Snapshot>,
    private val navController: NavHostController,
    private val enterSpeakerMode: () -> Unit,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle and a missing `status` both fall back to "none", so the screen
        // always gets a non-null state.
        val state = entry.arguments?.getString("status") ?: "none"
        val profile = sessionState.value.profile
        // A null profile counts as not owner/admin, so only the speaker retry path is offered
        // until a profile is loaded.
        val isOwner = profile?.isOwnerOrAdmin() == true
        // The retry action switches to speaker mode before navigating, so
        // `first_run/ready_speaker` opens with the mode already changed.
        SubscriptionBlockedScreen(
            state = state,
            isOwner = isOwner,
            onPaySubscription = { navController.navigate("subscription") },
            onRetryOperatorAccess = {
                enterSpeakerMode()
                navController.navigate("first_run/ready_speaker")
            },
        )
    }
}

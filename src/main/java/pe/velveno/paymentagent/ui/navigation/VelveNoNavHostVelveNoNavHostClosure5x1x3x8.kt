/*
 * Draws the capture-mode onboarding end screen, passing the host's home and printer callbacks
 * straight through and offering navigation to `invite_team` only when the session profile is owner
 * or admin.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.ui.screens.firstrun.ReadyCaptureScreen

/**
 * Pantalla final del onboarding en modo captura. Solo owner/admin recibe la acción de invitar al equipo.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x3x8(
    private val goHome: () -> Unit,
    private val goToPrinterSettings: () -> Unit,
    private val sessionState: State<UserSessionStore.Snapshot>,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Reading the State during composition recomposes this entry whenever the session snapshot
        // changes, so the invite action tracks the current profile.
        val profile = sessionState.value.profile
        // A null profile makes the safe call yield null, which is not `true`, so it gets null just
        // like other roles.
        val onInviteTeam = if (profile?.isOwnerOrAdmin() == true) {
            { navController.navigate("invite_team") }
        } else {
            null
        }
        ReadyCaptureScreen(
            onGoHome = goHome,
            onGoToPrinterSettings = goToPrinterSettings,
            onInviteTeam = onInviteTeam,
        )
    }
}

/*
 * Renders the invitation acceptance destination: the "token" argument from the entry goes to
 * InvitationAcceptScreen, and the constructor's callbacks are forwarded as its accepted and
 * go-to-login actions.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import pe.velveno.paymentagent.ui.screens.access.InvitationAcceptScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x2x7(
    private val afterSignIn: () -> Unit,
    private val goToLogin: () -> Unit,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // A missing token reaches the screen as an empty string, never null.
        InvitationAcceptScreen(
            token = entry.arguments?.getString("token").orEmpty(),
            onAccepted = afterSignIn,
            onGoToLogin = goToLogin,
        )
    }

}

/*
 * Renders the session-expired destination. It reads the reason from the back stack entry, and when
 * the screen asks to go to login it calls resetTo on the held NavHostController with the login
 * route built from the email the screen supplies.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.access.SessionExpiredScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x2x12(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // If the entry has no "reason" argument, the screen is shown with "expired".
        SessionExpiredScreen(
            reason = entry.arguments?.getString("reason") ?: "expired",
            onGoToLogin = { email ->
                navController.resetTo(route = NavRoutes.login(email = email))
            }
        )
    }

}

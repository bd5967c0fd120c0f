/*
 * Supplies the settings destination body, passing null as the first SettingsScreen argument, the
 * caller's login callback and the scaffold padding, plus lambdas that turn each settings action
 * into a navigation call.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.core.StartRouter
import pe.velveno.paymentagent.ui.screens.settings.SettingsScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x14x3(
    private val goToLogin: () -> Unit,
    private val innerPadding: PaddingValues,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SettingsScreen(
            null,
            goToLogin,
            { roleAfterStop -> navController.resetTo(StartRouter.afterStopCapturing(roleAfterStop)) },
            { navController.navigate("account") },
            { navController.navigate("subscription") },
            { navController.navigate(NavRoutes.phoneRole(true)) },
            { navController.navigate("invite_team") },
            { email -> navController.navigate(NavRoutes.login(email)) { launchSingleTop = true } },
            contentPadding = innerPadding,
        )
    }
}

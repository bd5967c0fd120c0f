package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.access.SignupScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x2x3(
    private val afterSignIn:  () -> Unit,
    private val navController: NavHostController,

) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        SignupScreen(
            onSignedUp = afterSignIn,
            onBack = { navController.popBackStack() },
            onOpenSettings = { navController.navigate("settings_standalone") },
        )
    }

}

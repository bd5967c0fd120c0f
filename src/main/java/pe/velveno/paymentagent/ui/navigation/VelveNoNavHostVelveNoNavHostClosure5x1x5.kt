package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.account.AccountScreen

/**
 * Cuenta. `goToLogin` viene del host.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x5(
    private val goToLogin: () -> Unit,
    private val navController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        AccountScreen(onBack = {
            navController.popBackStack()
        }, onChangePassword = {
            navController.navigate("account/password")
        }, onLogout = goToLogin)
    }
}

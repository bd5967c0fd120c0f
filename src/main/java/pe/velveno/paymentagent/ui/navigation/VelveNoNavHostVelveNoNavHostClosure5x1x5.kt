/*
 * Shows the account screen: back pops the stack, change password pushes `account/password` on top
 * of this entry, and logout goes to the host's `goToLogin`.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.account.AccountScreen

/**
 * Cuenta. `goToLogin` viene del host.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x5(
    private val goToLogin: () -> Unit,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Pushing rather than replacing keeps account on the stack, so popping from the password
        // screen lands back here.
        AccountScreen(onBack = {
            navController.popBackStack()
        }, onChangePassword = {
            navController.navigate("account/password")
        }, onLogout = goToLogin)
    }
}

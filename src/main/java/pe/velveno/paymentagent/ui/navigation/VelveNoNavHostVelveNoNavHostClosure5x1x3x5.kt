/*
 * Composable destination body that ignores its scope and entry and renders the wallet setup screen
 * with one forward-navigation callback.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.firstrun.WalletSetupScreen

/** Wallet setup screen; continues to the capture-ready step. */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x3x5(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // navigate pushes the next step on top, so going back from capture-ready returns here.
        WalletSetupScreen(
            { navController.navigate("first_run/ready_capture") },
        )
    }
}

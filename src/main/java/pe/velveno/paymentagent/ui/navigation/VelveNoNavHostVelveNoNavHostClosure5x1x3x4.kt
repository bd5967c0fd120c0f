/*
 * Renders the permissions checklist with a lambda that navigates forward. It hands the screen the
 * FirstRunViewModel from the parent graph's entry, or from this entry's own scope when the
 * destination has no parent route.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.firstrun.FirstRunViewModel
import pe.velveno.paymentagent.ui.screens.firstrun.PermissionsChecklistScreen

/** Permissions checklist; continues to wallet setup. */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x3x4(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The view model is scoped to the parent graph's entry when there is one.
        val parentRoute = entry.destination.parent?.route
        // Keying remember on entry redoes the lookup only when the destination gets a new
        // back-stack entry; getBackStackEntry throws if the parent route is not on the stack.
        val parentEntry = parentRoute?.let { remember(entry) { navController.getBackStackEntry(it) } }
        val vm: FirstRunViewModel = if (parentEntry != null) {
            viewModel(parentEntry)
        } else {
            viewModel()
        }
        val continueToWallet = {
            navController.navigate("first_run/wallet_setup")
        }
        PermissionsChecklistScreen(continueToWallet, vm)
    }
}

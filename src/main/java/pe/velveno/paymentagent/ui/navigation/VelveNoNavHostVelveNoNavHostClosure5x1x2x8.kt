/*
 * Composable destination body for the navigation host: it ignores the animation scope and
 * back-stack entry and renders one screen using the controller it was built with.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.access.ForgotPasswordScreen

/** Forgot-password screen; its callback pops the back stack. */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x2x8(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack returns false when nothing is popped.
        ForgotPasswordScreen({ navController.popBackStack() })
    }
}

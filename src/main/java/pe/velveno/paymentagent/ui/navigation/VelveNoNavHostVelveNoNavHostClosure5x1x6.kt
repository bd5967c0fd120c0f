/*
 * Shows the change-password screen and leaves it by popping the back stack, which returns to the
 * entry that pushed it, such as the account screen.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.account.ChangePasswordScreen

/**
 * Cambio de contraseña; al volver se desapila la ruta.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x6(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The Boolean returned by `popBackStack` is ignored, so an empty stack just leaves the
        // screen as is.
        ChangePasswordScreen(onBack = {
            navController.popBackStack()
        })
    }
}

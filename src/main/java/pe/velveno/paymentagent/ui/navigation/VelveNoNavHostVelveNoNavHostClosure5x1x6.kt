package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.account.ChangePasswordScreen

/**
 * Cambio de contraseña; al volver se desapila la ruta.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x6(
    private val navController: NavHostController,
) : (AnimatedContentScope, NavBackStackEntry, Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        ChangePasswordScreen(onBack = {
            navController.popBackStack()
        })
    }
}

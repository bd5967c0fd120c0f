/*
 * Shows the settings screen, popping the back stack on back, handing logout to the host's
 * `goToLogin` and applying the host's inner padding as the screen's content padding.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.settings.SettingsScreen

/**
 * Ajustes. `goToLogin` viene del host; el resto de acciones usa los valores por defecto de la pantalla.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x4(
    private val goToLogin: () -> Unit,
    private val innerPadding: PaddingValues,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // `popBackStack` returns to whichever entry opened settings rather than to a fixed route.
        SettingsScreen(onBack = {
            navController.popBackStack()
        }, onLogout = goToLogin, contentPadding = innerPadding)
    }
}

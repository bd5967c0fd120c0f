/*
 * Shows the onboarding screen as a navigation destination. Completing it first records onboarding
 * as seen in the session store, then calls resetTo with the login route. The settings action
 * pushes the "settings_standalone" destination on top, so Back returns to onboarding.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.ui.screens.firstrun.OnboardingScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x1(
  private val userSessionStore: UserSessionStore,
  private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

  @Composable
  override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    OnboardingScreen(
      onComplete = {
        userSessionStore.setOnboardingSeen()
        navController.resetTo(NavRoutes.login())
      },
      onOpenSettings = { navController.navigate("settings_standalone") },
    )
  }
}

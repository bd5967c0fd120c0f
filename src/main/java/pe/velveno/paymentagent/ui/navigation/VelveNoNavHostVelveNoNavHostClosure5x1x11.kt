/*
 * Shows the waiting screen for a subscription request and, once a decision arrives, moves on to
 * the result route built from the value the screen passes back.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.subscription.SubscriptionWaitingScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x11(
  private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

  @Composable
  override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A missing arguments bundle or key gives an empty string rather than null.
    val requestId = entry.arguments?.getString("requestId").orEmpty()
    SubscriptionWaitingScreen(
      requestId = requestId,
      onBack = { navController.popBackStack() },
      onNavigateDecision = {
        navController.navigate(NavRoutes.subscriptionResult(it)) {
          // The pop is not inclusive, so everything above "subscription" is removed, including
          // this waiting screen, and Back from the result lands on "subscription".
          popUpTo("subscription")
        }
      },
    )
  }
}

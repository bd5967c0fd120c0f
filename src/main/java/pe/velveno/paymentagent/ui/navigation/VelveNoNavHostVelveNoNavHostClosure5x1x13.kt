/*
 * Shows the outcome of a subscription request identified by the "requestId" argument, defaulting
 * to an empty string when it is absent. It offers two exits: leaving the flow or retrying payment.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.subscription.SubscriptionResultScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x13(
  private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

  @Composable
  override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val requestId = entry.arguments?.getString("requestId").orEmpty()
    // With inclusive set to false, finishing pops back to the "subscription" entry and leaves it
    // on top.
    SubscriptionResultScreen(
      requestId = requestId,
      onFinished = {
        // Falls back to main when "subscription" is not on the back stack.
        if (!navController.popBackStack("subscription", false)) {
          navController.resetTo("main")
        }
      },
      onRetry = {
        navController.navigate("subscription/pay") {
          // Popping to "subscription" before pushing "subscription/pay" removes this result
          // screen, so repeated retries don't pile up result entries.
          popUpTo("subscription")
        }
      },
    )
  }
}

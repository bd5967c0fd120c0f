package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.subscription.SubscriptionPayScreen

/**
 * Pago de suscripción. Ambas formas de pago usan el mismo callback: van a la espera de la solicitud
 * desapilando hasta `subscription`.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x9(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onPaymentRequested = { requestId: String ->
            navController.navigate(NavRoutes.subscriptionWaiting(requestId)) {
                // The pop is not inclusive: the subscription entry stays and this pay entry is
                // removed. Back from the waiting screen therefore skips pay and lands on
                // subscription.
                popUpTo("subscription")
            }
            Unit
        }
        SubscriptionPayScreen(onBack = {
            navController.popBackStack()
        }, onCreated = onPaymentRequested, onOpenExisting = onPaymentRequested)
    }
}

/*
 * Shows the subscription screen and routes its three actions: back pops the stack, pay pushes
 * `subscription/pay`, and a created payment request pushes the waiting route built from its id.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.subscription.SubscriptionScreen

/**
 * Suscripción: permite ir al pago o, con una solicitud ya creada, a la espera de confirmación.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x8(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both pushes leave `subscription` beneath the new entry, so back from the pay or waiting
        // screen returns here.
        SubscriptionScreen(onBack = {
            navController.popBackStack()
        }, onGoPay = {
            navController.navigate("subscription/pay")
        }, onPaymentRequested = { requestId ->
            navController.navigate(NavRoutes.subscriptionWaiting(requestId))
        })
    }
}

/*
 * Renders the login destination. invoke first chooses where AccessFlowViewModel is owned, then
 * builds LoginScreen with the email prefill from the entry. The screen's navigation callbacks push
 * plain route strings for signup, password reset, the two Google follow-up screens and standalone
 * settings, and a successful sign-in runs afterSignIn.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.access.AccessFlowViewModel
import pe.velveno.paymentagent.ui.screens.access.LoginScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x2x2(
    private val afterSignIn: () -> Unit,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Share the view model with the parent navigation graph when there is one.
        val accessFlowViewModel: AccessFlowViewModel =
            if (entry.destination.parent?.route != null) {
                // Passing the parent graph's back stack entry as the owner scopes the view model
                // to that graph, so other destinations in it that ask for the same class get this
                // instance.
                viewModel(
                    remember(entry) {
                        // remember keyed on entry keeps this lookup from repeating on every
                        // recomposition, and getBackStackEntry throws if the parent graph's entry
                        // is not on the back stack.
                        navController.getBackStackEntry(
                            entry.destination.parent?.route ?: ""
                        )
                    }
                )
            } else {
                // Without a parent route, the view model belongs to the default owner in
                // composition, which is this destination's own entry.
                viewModel()
            }
        LoginScreen(
            prefillEmail = entry.arguments?.getString("email"),
            onSignedIn = afterSignIn,
            onSignup = { navController.navigate("signup") },
            onForgotPassword = { navController.navigate("forgot_password") },
            onGoogleNeedsBusiness = { navController.navigate("google_complete") },
            onGoogleInvitationFound = { navController.navigate("google_invitation") },
            onOpenSettings = { navController.navigate("settings_standalone") },
            flow = accessFlowViewModel
        )
    }

}

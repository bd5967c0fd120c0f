/*
 * Renders the screen that finishes a Google sign-in needing business details. It gets
 * AccessFlowViewModel from the parent graph's entry when one exists, so the state is kept across
 * that graph's destinations; afterSignIn runs on completion and back pops the stack.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.ui.screens.access.AccessFlowViewModel
import pe.velveno.paymentagent.ui.screens.access.GoogleCompleteBusinessScreen

internal class VelveNoNavHostVelveNoNavHostClosure5x1x2x4(
    private val afterSignIn: () -> Unit,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Share the view model with the parent navigation graph when there is one.
        val googleAccessViewModel: AccessFlowViewModel =
            if (entry.destination.parent?.route != null) {
                // Uses the parent graph's entry as owner; remember keyed on entry avoids a new
                // lookup on each recomposition, and getBackStackEntry throws if that entry is
                // absent.
                viewModel(
                    remember(entry) {
                        navController.getBackStackEntry(
                            entry.destination.parent?.route ?: ""
                        )
                    }
                )
            } else {
                // With no parent route, the instance is scoped to this destination alone.
                viewModel()
            }
        GoogleCompleteBusinessScreen(
            onDone = afterSignIn,
            onBack = { navController.popBackStack() },
            flow = googleAccessViewModel
        )
    }

}

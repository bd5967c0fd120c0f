/*
 * Renders the already-capturing step with a FirstRunViewModel taken from the parent graph's entry,
 * or from this entry when the destination has no parent route. Keeping capture writes the CAPTURE
 * phone mode, cancels the speaker monitor worker and then calls the injected goHome. Stopping
 * hands the chosen role to StartRouter and resets the controller to the route it returns.
 */
package pe.velveno.paymentagent.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.core.StartRouter
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.ui.screens.firstrun.AlreadyCapturingScreen
import pe.velveno.paymentagent.ui.screens.firstrun.FirstRunViewModel
import pe.velveno.paymentagent.workers.WorkerScheduler

/**
 * Already-capturing screen: keep capturing and go home, or stop capturing and
 * reset to the start route for the chosen role.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x3x1(
    private val navController: NavHostController,
    private val userSessionStore: UserSessionStore,
    private val context: Context,
    private val goHome: () -> Unit,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The view model is scoped to the parent graph's entry when there is one.
        val parentRoute = entry.destination.parent?.route
        // remember keyed on entry repeats the lookup only for a new back-stack entry;
        // getBackStackEntry throws if the parent route is not on the back stack.
        val parentEntry = parentRoute?.let { remember(entry) { navController.getBackStackEntry(it) } }
        val vm: FirstRunViewModel = if (parentEntry != null) {
            // Sibling screens that use the same parent entry get the same instance.
            viewModel(parentEntry)
        } else {
            viewModel()
        }
        AlreadyCapturingScreen(
            {
                userSessionStore.phoneMode = PhoneMode.CAPTURE
                WorkerScheduler.cancelSpeakerMonitor(context)
                goHome()
            },
            { role ->
                navController.resetTo(StartRouter.afterStopCapturing(role))
            },
            vm,
        )
    }
}

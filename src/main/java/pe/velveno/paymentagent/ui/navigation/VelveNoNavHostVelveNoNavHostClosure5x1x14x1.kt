/*
 * Supplies the body of one navigation destination, choosing on each composition between the
 * speaker home screen when the session's phone mode is SPEAKER and the regular home screen
 * otherwise. Both branches scope their ViewModel to the parent graph's entry when the destination
 * is nested, so it lives as long as that entry stays on the back stack. Home callbacks update the
 * session store, cancel capture workers and rebuild the back stack.
 */
package pe.velveno.paymentagent.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.core.StartRouter
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.ui.screens.home.HomeScreen
import pe.velveno.paymentagent.ui.screens.home.HomeViewModel
import pe.velveno.paymentagent.ui.screens.speaker.SpeakerHomeScreen
import pe.velveno.paymentagent.ui.screens.speaker.SpeakerHomeViewModel
import pe.velveno.paymentagent.workers.WorkerScheduler

internal class VelveNoNavHostVelveNoNavHostClosure5x1x14x1(
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState,
    private val innerPadding: PaddingValues,
    private val session: State<UserSessionStore.Snapshot>,
    private val userSessionStore: UserSessionStore,
    private val context: Context,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading session.value here subscribes this composition to the snapshot, so a change of
        // phone mode recomposes into the other branch and requests a different ViewModel type.
        if (session.value.phoneMode == PhoneMode.SPEAKER) {
            // Share the ViewModel with the parent graph's back stack entry when the destination is nested
            val parentRoute = entry.destination.parent?.route
            val vm: SpeakerHomeViewModel = if (parentRoute == null) {
                viewModel()
            } else {
                // Keyed on entry so the parent lookup runs once per back stack entry;
                // getBackStackEntry throws if the parent route is not on the back stack.
                val parentEntry = remember(entry) { navController.getBackStackEntry(parentRoute) }
                viewModel(parentEntry)
            }
            SpeakerHomeScreen(
                vm,
                snackbarHostState,
                innerPadding,
                { navController.navigate("subscription") },
            )
        } else {
            val parentRoute = entry.destination.parent?.route
            val vm: HomeViewModel = if (parentRoute == null) {
                viewModel()
            } else {
                val parentEntry = remember(entry) { navController.getBackStackEntry(parentRoute) }
                viewModel(parentEntry)
            }
            HomeScreen(
                vm,
                snackbarHostState,
                innerPadding,
                {
                    // session.value is read when the callback fires, not when it was built, so it
                    // sees the latest snapshot. Phone mode is cleared and capture workers are
                    // cancelled before the back stack is reset.
                    if (session.value.hasUserSession) {
                        userSessionStore.setPhoneMode(null)
                        WorkerScheduler.cancelCaptureWorkers(context)
                        navController.resetTo(
                            StartRouter.afterStopCapturing(session.value.profile?.role),
                        )
                    } else {
                        navController.resetTo(
                            NavRoutes.login(session.value.profile?.email),
                        )
                    }
                },
                { navController.navigate("subscription") },
                { email ->
                    navController.navigate(NavRoutes.login(email)) {
                        // Stops a second login destination from being pushed when login is already
                        // at the top of the back stack.
                        launchSingleTop = true
                    }
                },
            )
        }
    }
}

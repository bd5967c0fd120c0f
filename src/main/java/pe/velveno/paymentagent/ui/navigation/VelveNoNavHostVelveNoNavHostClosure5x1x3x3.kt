/*
 * Renders the phone-role choice with a FirstRunViewModel shared through the parent graph's entry,
 * and turns each of the screen's three callbacks into side effects plus navigation. The route
 * argument fromSettings changes only the speaker path, and capture always takes the same steps. A
 * subscription status reported by the screen is forwarded to the subscription-blocked route built
 * by NavRoutes.
 */
package pe.velveno.paymentagent.ui.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.speaker.SpeakerController
import pe.velveno.paymentagent.ui.screens.firstrun.FirstRunViewModel
import pe.velveno.paymentagent.ui.screens.firstrun.PhoneRoleScreen
import pe.velveno.paymentagent.workers.WorkerScheduler

/**
 * Capture vs Speaker phone role, with two entry contexts:
 * - first-run: capture → `first_run/permissions`, speaker → `first_run/ready_speaker`
 * - from settings: speaker starts the speaker and pops back
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x3x3(
    private val navController: NavHostController,
    private val userSessionStore: UserSessionStore,
    private val context: Context,
    private val enterSpeakerMode: () -> Unit,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Defaults to false when the entry has no arguments, and Bundle.getBoolean also yields
        // false when the key is missing, so a plain first-run route takes the first-run branch.
        val fromSettings = entry.arguments?.getBoolean("fromSettings") ?: false
        // The view model is scoped to the parent graph's entry when there is one.
        val parentRoute = entry.destination.parent?.route
        val parentEntry = parentRoute?.let { remember(entry) { navController.getBackStackEntry(it) } }
        val vm: FirstRunViewModel = if (parentEntry != null) {
            viewModel(parentEntry)
        } else {
            viewModel()
        }
        PhoneRoleScreen(
            fromSettings,
            {
                userSessionStore.phoneMode = PhoneMode.CAPTURE
                WorkerScheduler.cancelSpeakerMonitor(context)
                // The speaker monitor is cancelled before all workers are scheduled, and both
                // happen before navigating, so the work is set up even if the user backs out of
                // permissions.
                WorkerScheduler.scheduleAll(context)
                navController.navigate("first_run/permissions")
            },
            {
                // enterSpeakerMode runs in both contexts. Only the settings path also starts the
                // speaker at once and returns to the previous screen, while first-run pushes the
                // speaker-ready step.
                enterSpeakerMode()
                if (fromSettings) {
                    SpeakerController.ensureRunning(context)
                    navController.popBackStack()
                } else {
                    navController.navigate("first_run/ready_speaker")
                }
            },
            { status ->
                navController.navigate(NavRoutes.subscriptionBlocked(status))
            },
            vm,
        )
    }
}

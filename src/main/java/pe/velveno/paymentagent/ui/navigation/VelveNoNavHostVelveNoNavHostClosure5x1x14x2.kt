/*
 * Supplies the body of the history destination: with phone mode SPEAKER it shows OrgHistoryScreen,
 * otherwise HistoryScreen, and both get the shared snackbar host and scaffold padding. The branch
 * is chosen again whenever the observed session snapshot changes. Each branch resolves its
 * ViewModel against the parent graph's back stack entry when the destination is nested, and
 * against the current entry otherwise.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.ui.screens.history.HistoryScreen
import pe.velveno.paymentagent.ui.screens.history.HistoryViewModel
import pe.velveno.paymentagent.ui.screens.speaker.OrgHistoryScreen
import pe.velveno.paymentagent.ui.screens.speaker.OrgHistoryViewModel

internal class VelveNoNavHostVelveNoNavHostClosure5x1x14x2(
    private val navController: NavHostController,
    private val snackbarHostState: SnackbarHostState,
    private val innerPadding: PaddingValues,
    private val session: State<UserSessionStore.Snapshot>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        if (session.value.phoneMode == PhoneMode.SPEAKER) {
            // Share the ViewModel with the parent graph's back stack entry when the destination is nested
            val parentRoute = entry.destination.parent?.route
            // With no parent route, viewModel() uses the local store owner, which inside a NavHost
            // destination is this entry, so the ViewModel is cleared when the entry is popped.
            val historyVm: OrgHistoryViewModel = if (parentRoute == null) {
                viewModel()
            } else {
                val parentEntry = remember(entry) { navController.getBackStackEntry(parentRoute) }
                viewModel(parentEntry)
            }
            OrgHistoryScreen(
                historyVm,
                snackbarHostState,
                innerPadding,
            )
        } else {
            val parentRoute = entry.destination.parent?.route
            val historyVm: HistoryViewModel = if (parentRoute == null) {
                viewModel()
            } else {
                // remember(entry) keeps the back stack lookup from running on every recomposition;
                // it runs again only when a different entry is shown.
                val parentEntry = remember(entry) { navController.getBackStackEntry(parentRoute) }
                viewModel(parentEntry)
            }
            HistoryScreen(
                historyVm,
                snackbarHostState,
                innerPadding,
            )
        }
    }
}

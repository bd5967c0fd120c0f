/*
 * Builds the app's root Compose navigation: a Scaffold whose bottom bar shows only while the
 * current destination sits inside the "main" graph, around a NavHost with onboarding, access,
 * first_run and main graphs plus standalone account and subscription routes. The start route is
 * split into a start graph and, for access and first_run, that nested graph's start pattern;
 * invitation and reset-password links enter access at its login pattern and are then navigated to
 * once. Pending session events are consumed here and may reset to the session-expired screen. The
 * shared lambdas afterSignIn, goHome, goToPrinterSettings and goToLogin each end in resetTo.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation

import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.StartRouter
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.speaker.SpeakerController
import pe.velveno.paymentagent.workers.WorkerScheduler

@Composable
fun VelveNoNavHost(
    navController: NavHostController,
    startRoute: String,
) {
    // Reading the back stack as state recomposes this function on every navigation, so the bar
    // visibility is recomputed for each destination.
    val backStackEntry = navController.currentBackStackEntryAsState().value
    val currentDestination = backStackEntry?.destination
    // hierarchy walks the destination and all its parent graphs, so home, history and settings
    // show the bar while settings_standalone does not; a null destination compares false.
    val showBottomBar = currentDestination?.hierarchy?.any { it.route == "main" } == true
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val container = remember { AppContainer.get() }
    val userSessionStore = remember { container.apiClientFactory.userSessionStore }
    // Kept as State rather than a delegated value so the screens it is passed to read the latest
    // snapshot when they recompose.
    val session = userSessionStore.snapshot.collectAsState()
    val pendingSessionEvent by UserSessionEvents.pending.collectAsState()

    // Keyed on the event value, so the effect reruns whenever a new event arrives; a null event
    // exits at once.
    LaunchedEffect(pendingSessionEvent) {
        val reason = pendingSessionEvent ?: return@LaunchedEffect
        // The event is consumed before the mode check, so it is consumed even when no redirect
        // follows.
        UserSessionEvents.consume()
        // Reads the controller's destination at effect time rather than the backStackEntry
        // captured during composition.
        val inFirstRun = navController.currentDestination?.hierarchy?.any { it.route == "first_run" } == true
        // Only Speaker mode or the first-run flow is redirected to the session-expired screen.
        if (userSessionStore.phoneMode == PhoneMode.SPEAKER || inFirstRun) {
            // For example, a DISABLED event becomes the reason "disabled"; resetTo leaves nothing
            // behind the session-expired screen to go back to.
            navController.resetTo(NavRoutes.sessionExpired(reason.toRouteReason()))
        }
    }

    // Example: "first_run/permissions" gives graph "first_run", firstRunStart
    // "first_run/permissions" and the default login pattern for accessStart.
    val startGraph = remember(startRoute) { graphOf(startRoute) }
    val isLinkStart = remember(startRoute) { isLinkRoute(startRoute) }
    val accessStart = remember(startRoute) {
        // A nested graph's startDestination must be a route pattern, so a concrete start route is
        // mapped back to its pattern; link starts keep the login pattern and reach their target
        // through the effect below.
        if (startGraph == "access" && !isLinkStart) startPattern(startRoute)
        else "login?email={email}"
    }
    // Any start outside first_run falls back to the phone-role pattern, whose fromSettings then
    // takes its default of false.
    val firstRunStart = remember(startRoute) {
        if (startGraph == "first_run") startPattern(startRoute)
        else "first_run/phone_role?fromSettings={fromSettings}"
    }

    // Navigates to a deep-link start route only once.
    var linkNavigated by rememberSaveable { mutableStateOf(false) }
    // The flag is saveable, so after recreation the restored stack is not topped with a second
    // copy of the link screen.
    LaunchedEffect(startRoute) {
        if (isLinkStart && !linkNavigated) {
            linkNavigated = true
            // launchSingleTop keeps a second navigation to the same route from stacking another
            // instance.
            navController.navigate(startRoute) { launchSingleTop = true }
        }
    }

    // Reads the device token synchronously on each call; a null or blank token counts as absent.
    fun hasDeviceToken(): Boolean =
        !container.sessionStore.getDeviceTokenBlocking().isNullOrBlank()

    // Built from snapshot.value at call time, so it reflects the session as it stands after
    // sign-in rather than at composition; link is always null here.
    fun currentInputs(): StartRouter.Inputs {
        val snapshot = userSessionStore.snapshot.value
        return StartRouter.Inputs(
            link = null,
            hasDeviceToken = hasDeviceToken(),
            hasUserTokens = snapshot.hasUserSession,
            hasProfile = snapshot.profile != null,
            role = snapshot.profile?.role,
            phoneMode = snapshot.phoneMode,
            onboardingSeen = snapshot.onboardingSeen
        )
    }

    // Decide the landing destination from where the session actually is.
    val afterSignIn: () -> Unit = {
        val destination = StartRouter.afterSignIn(currentInputs())
        if (destination == "main") SpeakerController.ensureRunning(context)
        navController.resetTo(destination)
    }
    // Marks the phone as a speaker and starts the speaker monitor worker.
    val enterSpeakerMode: () -> Unit = {
        userSessionStore.phoneMode = PhoneMode.SPEAKER
        WorkerScheduler.scheduleSpeakerMonitor(context)
    }
    // Starts the speaker controller before resetting to "main", whose start destination is "home".
    val goHome: () -> Unit = {
        SpeakerController.ensureRunning(context)
        navController.resetTo("main")
    }
    // Ajustes como su pestaña: sin Inicio debajo, que la pestaña Inicio restauraría junto con Ajustes.
    val goToPrinterSettings: () -> Unit = { navController.resetTo("settings") }
    // Resets to NavRoutes.login(), which startPattern treats as the plain login route.
    val goToLogin: () -> Unit = { navController.resetTo(NavRoutes.login()) }

    // innerPadding is handed only to the main-graph screens and settings_standalone; the other
    // screens receive none.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // The bar's items come from VelveNoNavHostVelveNoNavHostClosure3x1, given the
                // current destination and the controller.
                NavigationBar(
                    content = { VelveNoNavHostVelveNoNavHostClosure3x1(currentDestination, navController)(this) }
                )
            }
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startGraph,
        ) {
            // Top-level destination; graphOf returns "onboarding" for it, so it can also be the
            // start graph.
            composable(
                route = "onboarding",
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x1(userSessionStore, navController)(this, it) },
            )

            // Sign-in, recovery, link and session-expired screens; each sign-in path ends in
            // afterSignIn, and the link screens also get goToLogin.
            navigation(route = "access", startDestination = accessStart) {
                composable(
                    route = "login?email={email}",
                    arguments = listOf(navArgument("email") {
                        type = NavType.StringType
                        // Nullable with a null default, so "login" with no email query still
                        // matches.
                        nullable = true
                        defaultValue = null
                    }),
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x2x2(afterSignIn, navController)(this, it) },
                )
                composable(
                    route = "signup",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x2x3(afterSignIn, navController)(this, it) },
                )
                composable(
                    route = "google_complete",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x2x4(afterSignIn, navController)(this, it) },
                )
                composable(
                    route = "google_invitation",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x2x5(afterSignIn, navController)(this, it) },
                )
                // No default, so only routes carrying a token segment match this destination.
                composable(
                    route = "invitation/{token}",
                    arguments = listOf(navArgument("token") { type = NavType.StringType }),
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x2x7(afterSignIn, goToLogin)(this, it) },
                )
                composable(
                    route = "forgot_password",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x2x8(navController)(this, it) },
                )
                composable(
                    route = "reset_password/{token}",
                    arguments = listOf(navArgument("token") { type = NavType.StringType }),
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x2x10(afterSignIn, goToLogin)(this, it) },
                )
                composable(
                    route = "session_expired?reason={reason}",
                    arguments = listOf(navArgument("reason") {
                        type = NavType.StringType
                        // A bare "session_expired" opens with the reason "expired".
                        defaultValue = "expired"
                    }),
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x2x12(navController)(this, it) },
                )
            }

            // Setup flow; several screens share enterSpeakerMode or goHome with others.
            navigation(route = "first_run", startDestination = firstRunStart) {
                composable(
                    route = "first_run/already_capturing",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x3x1(navController, userSessionStore, context, goHome)(this, it) },
                )
                composable(
                    route = "first_run/phone_role?fromSettings={fromSettings}",
                    arguments = listOf(navArgument("fromSettings") {
                        type = NavType.BoolType
                        // An absent fromSettings reads as false.
                        defaultValue = false
                    }),
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x3x3(navController, userSessionStore, context, enterSpeakerMode)(this, it) },
                )
                composable(
                    route = "first_run/permissions",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x3x4(navController)(this, it) },
                )
                composable(
                    route = "first_run/wallet_setup",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x3x5(navController)(this, it) },
                )
                // status is a required path segment; the screen also reads the session state.
                composable(
                    route = "first_run/subscription_blocked/{status}",
                    arguments = listOf(navArgument("status") { type = NavType.StringType }),
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x3x7(session, navController, enterSpeakerMode)(this, it) },
                )
                composable(
                    route = "first_run/ready_capture",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x3x8(goHome, goToPrinterSettings, session, navController)(this, it) },
                )
                composable(
                    route = "first_run/ready_speaker",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x3x9(goHome, goToPrinterSettings, userSessionStore, enterSpeakerMode)(this, it) },
                )
            }

            // Lies outside "main", so this copy of settings appears without the bottom bar.
            composable(
                route = "settings_standalone",
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x4(goToLogin, innerPadding, navController)(this, it) },
            )

            composable(
                route = "account",
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x5(goToLogin, navController)(this, it) },
            )
            composable(
                route = "account/password",
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x6(navController)(this, it) },
            )
            composable(
                route = "invite_team",
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x7(navController)(this, it) },
            )
            composable(
                route = "subscription",
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x8(navController)(this, it) },
            )
            composable(
                route = "subscription/pay",
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x9(navController)(this, it) },
            )
            composable(
                route = "subscription/waiting/{requestId}",
                arguments = listOf(navArgument("requestId") { type = NavType.StringType }),
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x11(navController)(this, it) },
            )
            composable(
                route = "subscription/result/{requestId}",
                arguments = listOf(navArgument("requestId") { type = NavType.StringType }),
                content = { VelveNoNavHostVelveNoNavHostClosure5x1x13(navController)(this, it) },
            )

            // Entering "main" lands on "home"; the bar stays visible while on any of these three
            // routes.
            navigation(route = "main", startDestination = "home") {
                composable(
                    route = "home",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x14x1(
                        navController,
                        snackbarHostState,
                        innerPadding,
                        session,
                        userSessionStore,
                        context
                    )(this, it) },
                )
                composable(
                    route = "history",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x14x2(
                        navController,
                        snackbarHostState,
                        innerPadding,
                        session,
                    )(this, it) },
                )
                composable(
                    route = "settings",
                    content = { VelveNoNavHostVelveNoNavHostClosure5x1x14x3(goToLogin, innerPadding, navController)(this, it) },
                )
            }
        }
    }
}

// Resolves the view model from the back stack entry of the entry's parent graph,
// falling back to the default owner when the destination has no parent route.
@Composable
private inline fun <reified VM : ViewModel> graphScopedViewModel(
    entry: NavBackStackEntry,
    controller: NavHostController,
): VM {
    // A destination with no parent route falls back to the default ViewModelStoreOwner.
    val graph = entry.destination.parent?.route ?: return viewModel()
    // Remembered per entry, so the parent graph's entry is looked up once; getBackStackEntry
    // throws if that graph is not on the back stack.
    val graphEntry = remember(entry) { controller.getBackStackEntry(graph) }
    // Every destination of the same graph gets the same instance while the graph's entry stays on
    // the back stack.
    return viewModel(viewModelStoreOwner = graphEntry)
}

// Clears the whole back stack and navigates to the given route.
fun NavHostController.resetTo(route: String) {
    navigate(route) {
        // Pops every entry, the root included, so pressing back on the new route leaves the host
        // instead of returning.
        popUpTo(0) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * Examples: "reset_password/abc" gives "access", "first_run/ready_speaker" gives "first_run", and
 * any other unmatched route, such as "account", also gives "access".
 */
private fun graphOf(route: String): String = when (route) {
    "onboarding" -> "onboarding"
    "main" -> "main"
    else -> if (route.startsWith("first_run")) "first_run" else "access"
}

/**
 * Only these two prefixes count: "invitation/x" is true, "login?email=a" is false.
 */
private fun isLinkRoute(route: String): Boolean =
    route.startsWith("invitation/") || route.startsWith("reset_password/")

// Maps a concrete parameterised start route to its route pattern.
private fun startPattern(route: String): String = when (route) {
    // Only the exact strings from these three NavRoutes calls are mapped; anything else, including
    // a session-expired route with another reason, is returned unchanged.
    NavRoutes.login() -> "login?email={email}"
    NavRoutes.sessionExpired("expired") -> "session_expired?reason={reason}"
    NavRoutes.phoneRole(false) -> "first_run/phone_role?fromSettings={fromSettings}"
    else -> route
}

/**
 * The when covers every Reason with no else branch, so adding a Reason needs a branch here;
 * "expired" matches the reason argument's default.
 */
private fun UserSessionEvents.Reason.toRouteReason(): String = when (this) {
    UserSessionEvents.Reason.EXPIRED -> "expired"
    UserSessionEvents.Reason.DISABLED -> "disabled"
}

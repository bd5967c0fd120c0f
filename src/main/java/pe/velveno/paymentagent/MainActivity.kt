package pe.velveno.paymentagent

import android.os.Bundle
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.AppLink
import pe.velveno.paymentagent.core.AppLinkParser
import pe.velveno.paymentagent.core.StartRouter
import pe.velveno.paymentagent.speaker.SpeakerController
import pe.velveno.paymentagent.ui.navigation.VelveNoNavHost
import pe.velveno.paymentagent.ui.theme.VelveNoTheme

class MainActivity : ComponentActivity() {

    /**
     * Decided once in onCreate and written to the saved state, so a recreated Activity keeps its
     * first route even if session data has changed since.
     */
    private lateinit var startRoute: String

    // Link pendiente: lo deja onNewIntent y lo consume el LaunchedEffect de navegación.
    private val pendingLink = MutableStateFlow<AppLink?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /* Ruta decidida una sola vez. Al recrear la Activity se restaura la guardada; si no hay,
         * se calcula con el StartRouter a partir del link de entrada. */
        startRoute = savedInstanceState?.getString(STATE_START_ROUTE)
            ?: StartRouter.start(readInputs(AppLinkParser.parse(intent?.data, BuildConfig.PANEL_HOST)))

        setContent {
            VelveNoTheme {
                val navController = rememberNavController()
                VelveNoNavHost(navController = navController, startRoute = startRoute)

                /* Un link pendiente se enruta por su ruta y se consume; launchSingleTop evita
                 * apilar dos veces el mismo destino. */
                val link = pendingLink.collectAsState()
                // Keyed on the current link. Setting it back to null restarts the effect once
                // more, and that run returns right away.
                LaunchedEffect(link.value) {
                    val appLink = link.value ?: return@LaunchedEffect
                    // Reset to null before navigating. The flow drops a value equal to the current
                    // one, so without this a second identical link would never restart the effect.
                    pendingLink.value = null
                    navController.navigate(StartRouter.linkRoute(appLink)) {
                        launchSingleTop = true
                    }
                }

                /* En cada ON_RESUME: refresca la cuenta (con token de dispositivo), el perfil
                 * (con sesión de usuario) y se asegura de que el vocero esté corriendo. */
                val coroutineScope = rememberCoroutineScope()
                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on the owner. If it changes, the old observer is removed before a new one
                // is added, so resume work never runs twice.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            val container = AppContainer.get()
                            // A blank token counts as no token, the same rule readInputs uses for
                            // the start route.
                            if (!container.sessionStore.getDeviceTokenBlocking().isNullOrBlank()) {
                                coroutineScope.launch { container.walletAccountRepository.refresh() }
                            }
                            if (container.apiClientFactory.userSessionStore.snapshot.value.hasUserSession) {
                                coroutineScope.launch { container.authRepository.refreshMe() }
                            }
                            SpeakerController.ensureRunning(this@MainActivity)
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }
            }
        }
    }

    /** Un link entregado a la Activity ya viva queda como pendiente para la navegación. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the Activity's intent so that later reads of intent see this link rather than
        // the launch one.
        setIntent(intent)
        val link = AppLinkParser.parse(intent.data, BuildConfig.PANEL_HOST)
        // A link the parser rejects is ignored and leaves any earlier pending link in place.
        if (link != null) {
            pendingLink.value = link
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        /* Solo se guarda si la ruta ya fue decidida. */
        if (::startRoute.isInitialized) outState.putString(STATE_START_ROUTE, startRoute)
    }

    /** Datos actuales de sesión y dispositivo para que el StartRouter decida la ruta inicial. */
    private fun readInputs(link: AppLink?): StartRouter.Inputs {
        val container = AppContainer.get()
        val user = container.apiClientFactory.userSessionStore.snapshot.value
        return StartRouter.Inputs(
            link = link,
            hasDeviceToken = !container.sessionStore.getDeviceTokenBlocking().isNullOrBlank(),
            hasUserTokens = user.hasUserSession,
            hasProfile = user.profile != null,
            role = user.profile?.role,
            phoneMode = user.phoneMode,
            onboardingSeen = user.onboardingSeen,
        )
    }

    companion object {
        private const val STATE_START_ROUTE = "velveno_start_route"
    }
}

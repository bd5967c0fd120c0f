/*
 * Exercises the access screens (login, Google completion and invitation, sign-up, invitation
 * acceptance, password reset and the ended-session screen) with their real view models.
 * ScreenTestSupport resets the singletons and points a fresh AppContainer at the stub server.
 * Navigation callbacks write a route string held in Compose state, and await polls that route or
 * screen text while idling the main looper and sleeping, so network replies have real time to
 * arrive. Each flow then checks the session snapshot for email, role and organization. Some tests
 * swap screens inside one setContent by branching on route or a local state, passing one
 * AccessFlowViewModel to both screens.
 */
package pe.velveno.paymentagent.ui.screens.access

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pe.velveno.paymentagent.BuildConfig
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.AppLink
import pe.velveno.paymentagent.core.AppLinkParser
import pe.velveno.paymentagent.data.repository.AuthRepository
import pe.velveno.paymentagent.data.repository.InviteRepository
import pe.velveno.paymentagent.stubs.GoogleSignInStandIn
import pe.velveno.paymentagent.ui.screens.ScreenTestSupport
import pe.velveno.paymentagent.ui.theme.VelveNoTheme

/** Las pantallas de acceso con sus view models reales y AppContainer, contra el doble del servidor. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class AccessScreensTest {
    /**
     * JUnit builds a new test instance per test, so every test gets its own server, compose rule
     * and container.
     */
    private val support = ScreenTestSupport()
    private val compose get() = support.compose

    /**
     * The support's chain registers the activity and builds the container before the compose rule
     * starts.
     */
    @get:Rule
    val rules: RuleChain = support.rules

    private val server get() = support.server
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val container get() = support.container
    private val owner = "duena@tienda.pe"
    /**
     * A getter, so each read returns the snapshot's value at that moment, not the value at
     * construction.
     */
    private val session get() = container.apiClientFactory.userSessionStore.snapshot.value

    /** La ruta a la que la pantalla entregó el control (lo que hace el nav host con sus lambdas). */
    private var route by mutableStateOf("")

    private fun signUpOwner() = support.signUpOwner(owner)

    /** Espera dando tiempo real a la red: `waitUntil` no lo da entre vueltas bajo Robolectric. */
    private fun await(condition: () -> Boolean) {
        // Gives up after 20 seconds: check throws IllegalStateException with the message below.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "La condición no se cumplió en 20 s" }
            // Runs the tasks posted to the main looper, then the sleep gives the server's threads
            // real time before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun awaitRoute(expected: String) = await { route == expected }

    private fun awaitText(text: String) = await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * performTextInput adds to whatever the field already holds, which is why the login test
     * clears the password before typing it again.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /**
     * Each callback records a distinct route name, so awaitRoute shows which way the screen handed
     * off control.
     */
    @Composable
    private fun loginScreen(flow: AccessFlowViewModel) = LoginScreen(
        prefillEmail = null,
        onSignedIn = { route = "signed_in" },
        onSignup = { route = "signup" },
        onForgotPassword = { route = "forgot_password" },
        onGoogleNeedsBusiness = { route = "google_complete" },
        onGoogleInvitationFound = { route = "google_invitation" },
        onOpenSettings = { route = "settings_standalone" },
        flow = flow,
    )

    @Test
    fun logInChecksTheFormShowsTheServersRefusalAndHandsOnWhenSignedIn() {
        signUpOwner()
        // Logs out so no session is present before the login attempts.
        runBlocking { container.authRepository.logout() }
        compose.setContent { VelveNoTheme { loginScreen(AccessFlowViewModel()) } }

        type("Contraseña", "otra-clave")
        compose.onNodeWithText("Ingresar").assertIsNotEnabled()
        // Typed with padding and capitals. The profile email checked at the end is the plain owner
        // address, so the input was normalized along the way.
        type("Correo", " Duena@Tienda.pe ")
        compose.onNodeWithText("Ingresar").assertIsEnabled().performClick()
        awaitText(AccessErrorCopy.INVALID_CREDENTIALS)
        // A refused login must not leave a user session behind.
        assertFalse(session.hasUserSession)

        compose.onNodeWithText("Contraseña").performTextClearance()
        type("Contraseña", "clave-segura-1")
        compose.onNodeWithText("Ingresar").performClick()
        awaitRoute("signed_in")
        assertTrue(session.hasUserSession)
        assertEquals(owner, session.profile?.email)
    }

    @Test
    fun googleWithANewEmailAsksForTheBusinessThenSignsInAsOwner() {
        GoogleSignInStandIn.install(app, "rosa@gmail.com", "Rosa Quispe")
        val flow = AccessFlowViewModel()
        compose.setContent {
            VelveNoTheme {
                // Both branches get the same flow, so the completion screen can show the Google
                // account chosen on the login screen.
                if (route == "google_complete") {
                    GoogleCompleteBusinessScreen(onDone = { route = "signed_in" }, onBack = {}, flow = flow)
                } else {
                    loginScreen(flow)
                }
            }
        }
        compose.onNodeWithText("Continuar con Google").performScrollTo().performClick()

        awaitRoute("google_complete")
        compose.onNodeWithText("rosa@gmail.com · desde Google").assertExists()
        type("Nombre de tu negocio", "Bodega Rosa")
        compose.onNodeWithText("Crear mi negocio").performScrollTo().performClick()
        awaitRoute("signed_in")
        assertEquals("rosa@gmail.com", session.profile?.email)
        assertEquals("owner", session.profile?.role)
        assertEquals("Bodega Rosa", session.profile?.organizationName)
    }

    @Test
    fun googleWithAPendingInvitationShowsTheInvitationAndJoinsAsTheMember() {
        signUpOwner()
        // The owner invites caja as a member and then logs out, so the Google sign-in that follows
        // finds the pending invitation.
        runBlocking { InviteRepository(container.apiClientFactory).invite("caja@tienda.pe", "Luis Caja", "member") }
        runBlocking { container.authRepository.logout() }
        GoogleSignInStandIn.install(app, "caja@tienda.pe", "Luis C.")
        val flow = AccessFlowViewModel()
        compose.setContent {
            VelveNoTheme {
                if (route == "google_invitation") {
                    GoogleInvitationFoundScreen(onAccepted = { route = "signed_in" }, onBack = {}, flow = flow)
                } else {
                    loginScreen(flow)
                }
            }
        }
        compose.onNodeWithText("Continuar con Google").performScrollTo().performClick()

        awaitRoute("google_invitation")
        compose.onNodeWithText("Te invitaron a Bodega Ana").assertExists()
        compose.onNodeWithText("Luis Caja").assertExists()
        compose.onNodeWithText("Unirme").performScrollTo().performClick()
        awaitRoute("signed_in")
        assertEquals("caja@tienda.pe", session.profile?.email)
        assertEquals("member", session.profile?.role)
    }

    @Test
    fun signUpCreatesTheBusinessAndSignsInAsOwner() {
        compose.setContent {
            VelveNoTheme { SignupScreen(onSignedUp = { route = "signed_in" }, onBack = {}, onOpenSettings = {}) }
        }
        type("Nombre del negocio", "Bodega Ana")
        type("Tu nombre completo", "Ana Pérez")
        type("Correo", owner)
        type("Contraseña", "clave-segura-1")
        compose.onNodeWithText("Crear cuenta").performScrollTo().performClick()

        awaitRoute("signed_in")
        assertEquals("owner", session.profile?.role)
        assertEquals("Bodega Ana", session.profile?.organizationName)
    }

    @Test
    fun anInvitationLinkSetsThePasswordAndSignsInAsTheMember() {
        signUpOwner()
        val invited = runBlocking {
            InviteRepository(container.apiClientFactory).invite("caja@tienda.pe", "Luis Caja", "member")
        } as InviteRepository.Outcome.Success
        runBlocking { container.authRepository.logout() }
        compose.setContent {
            VelveNoTheme {
                InvitationAcceptScreen(invited.link.token, onAccepted = { route = "signed_in" }, onGoToLogin = {})
            }
        }

        // The screen loads the invitation first, so the organization name shows before the form is
        // filled.
        awaitText("Bodega Ana")
        type("Crea tu contraseña", "clave-de-luis")
        compose.onNodeWithText("Entrar").performClick()
        awaitRoute("signed_in")
        assertEquals("caja@tienda.pe", session.profile?.email)
        assertEquals("member", session.profile?.role)
    }

    @Test
    fun aResetLinkPastedInForgotPasswordSetsTheNewPasswordAndTheOldOneStopsWorking() {
        signUpOwner()
        runBlocking { container.authRepository.logout() }
        val token = server.requestPasswordReset(owner)
        // Starts null to show the forgot-password screen; setting it switches to the reset screen,
        // as the main activity would.
        var resetToken by mutableStateOf<String?>(null)
        compose.setContent {
            VelveNoTheme {
                val opened = resetToken
                if (opened == null) {
                    ForgotPasswordScreen(onBack = {})
                } else {
                    ResetPasswordScreen(opened, onDone = { route = "signed_in" }, onGoToLogin = {})
                }
            }
        }
        type("Enlace de restablecimiento", "https://${BuildConfig.PANEL_HOST}/restablecer/$token")
        compose.onNodeWithText("Abrir enlace").performScrollTo().performClick()

        // La pantalla abre el enlace `velveno://` en la propia app; MainActivity lo lleva a restablecer.
        val started = shadowOf(app).nextStartedActivity
        // The pasted link must be opened inside the app itself; its data is then parsed into a
        // password reset token.
        assertEquals(app.packageName, started.`package`)
        resetToken = (AppLinkParser.parse(started.data) as AppLink.PasswordReset).token
        awaitText("Nueva contraseña")
        type("Nueva contraseña", "clave-nueva-2")
        compose.onNodeWithText("Guardar y entrar").performScrollTo().performClick()
        awaitRoute("signed_in")

        // After the reset, the old password must be refused and the new one accepted.
        runBlocking { container.authRepository.logout() }
        val old = runBlocking { container.authRepository.signIn(owner, "clave-segura-1") }
        assertFalse(old is AuthRepository.SessionOutcome.Success)
        val new = runBlocking { container.authRepository.signIn(owner, "clave-nueva-2") }
        assertTrue(new is AuthRepository.SessionOutcome.Success)
    }

    @Test
    fun anExpiredSessionAndADisabledAccountShowTheirOwnTextsAndLeadBackToLogIn() {
        signUpOwner()
        // Clears the tokens so the screen works without a live session and shows the ended-session
        // text.
        container.apiClientFactory.userSessionStore.clearTokens()
        var reason by mutableStateOf("expired")
        var loginEmail: String? = null
        compose.setContent {
            VelveNoTheme { SessionExpiredScreen(reason, onGoToLogin = { loginEmail = it; route = "login" }) }
        }

        compose.onNodeWithText("Tu sesión venció").assertExists()
        compose.onNodeWithText("$owner — solo te pedimos la contraseña.").assertExists()
        compose.onNodeWithText("Ir a Ingresar").performClick()
        awaitRoute("login")
        assertEquals(owner, loginEmail)

        // Changing the Compose state recomposes the same screen with the texts for a disabled
        // account.
        reason = "disabled"
        compose.onNodeWithText("Tu cuenta ya no tiene acceso a Bodega Ana").assertExists()
        compose.onNodeWithText("Si crees que es un error, habla con el propietario.").assertExists()
    }
}

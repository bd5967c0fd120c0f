/*
 * Tests the change-password screen end to end on top of ScreenTestSupport, which provides the
 * compose rule, the app container and an owner account signed up before each test. The test fills
 * the three password fields and sees that a mismatched repeat blocks saving. It then submits a
 * wrong current password and expects a refusal that keeps the user session. Finally it saves with
 * the right one and confirms through the auth repository that only the new password signs in.
 */
package pe.velveno.paymentagent.ui.screens.account

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pe.velveno.paymentagent.data.repository.AuthRepository.SessionOutcome
import pe.velveno.paymentagent.ui.screens.ScreenTestSupport

/** La pantalla de cambio de contraseña con su view model, contra el doble del servidor. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest {
    private val support = ScreenTestSupport()
    /**
     * Both are getters, so each use reads the support object's current compose rule and container
     * rather than a value captured when the field was built.
     */
    private val compose get() = support.compose
    private val container get() = support.container
    private val email = "duena@tienda.pe"

    /**
     * The rule chain comes from support, so the order in which its rules wrap each test is decided
     * there.
     */
    @get:Rule
    val rules: RuleChain = support.rules

    @Before
    fun setUp() {
        // The rest of the test depends on this account having "clave-segura-1" as its current
        // password.
        support.signUpOwner(email)
    }

    /**
     * Saving answers asynchronously, so this polls for up to 10 seconds until at least one node
     * shows exactly the given text.
     */
    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aWrongCurrentPasswordIsRefusedAndTheNewOneWorksAtTheNextLogIn() {
        compose.setContent { ChangePasswordScreen(onBack = {}) }
        compose.onNodeWithText("Contraseña actual").performTextInput("no-es-esta")
        compose.onNodeWithText("Contraseña nueva").performTextInput("clave-nueva-2")
        compose.onNodeWithText("Repite la contraseña nueva").performTextInput("clave-nueva-3")
        compose.onNodeWithText("Las contraseñas no coinciden.").assertExists()
        // While the repeat field differs from the new password, saving stays disabled.
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        compose.onNodeWithText("Repite la contraseña nueva").performTextReplacement("clave-nueva-2")
        compose.onNodeWithText("Guardar").performClick()
        awaitText("La contraseña actual no es correcta.")
        // A refused current password must not end the session.
        assertTrue(container.apiClientFactory.userSessionStore.snapshot.value.hasUserSession)

        compose.onNodeWithText("Contraseña actual").performTextReplacement("clave-segura-1")
        compose.onNodeWithText("Guardar").performClick()
        awaitText("Contraseña actualizada")

        // The repository calls suspend, so they run blocking here. Logging out first makes each
        // sign-in check the stored credentials afresh.
        runBlocking {
            container.authRepository.logout()
            assertEquals(SessionOutcome.InvalidCredentials, container.authRepository.signIn(email, "clave-segura-1"))
            assertTrue(container.authRepository.signIn(email, "clave-nueva-2") is SessionOutcome.Success)
        }
    }
}

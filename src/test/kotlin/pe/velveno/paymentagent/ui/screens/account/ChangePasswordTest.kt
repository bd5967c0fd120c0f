package pe.velveno.paymentagent.ui.screens.account

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.repository.AuthRepository.SessionOutcome
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer

/** La pantalla de cambio de contraseña con su view model, contra el doble del servidor. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest {
    private val server = VelveNoStubServer().start()
    private lateinit var container: AppContainer
    private val email = "duena@tienda.pe"
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app: Application = ApplicationProvider.getApplicationContext()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        UserSessionEvents.consume()
        container = AppContainer.init(ApplicationProvider.getApplicationContext())
        runBlocking { container.sessionStore.setBaseUrl(server.baseUrl) }
        container.apiClientFactory.invalidate()
        runBlocking { container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1") }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun awaitText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aWrongCurrentPasswordIsRefusedAndTheNewOneWorksAtTheNextLogIn() {
        compose.setContent { ChangePasswordScreen(onBack = {}) }
        compose.onNodeWithText("Contraseña actual").performTextInput("no-es-esta")
        compose.onNodeWithText("Contraseña nueva").performTextInput("clave-nueva-2")
        compose.onNodeWithText("Repite la contraseña nueva").performTextInput("clave-nueva-3")
        compose.onNodeWithText("Las contraseñas no coinciden.").assertExists()
        compose.onNodeWithText("Guardar").assertIsNotEnabled()
        compose.onNodeWithText("Repite la contraseña nueva").performTextReplacement("clave-nueva-2")
        compose.onNodeWithText("Guardar").performClick()
        awaitText("La contraseña actual no es correcta.")
        assertTrue(container.apiClientFactory.userSessionStore.snapshot.value.hasUserSession)

        compose.onNodeWithText("Contraseña actual").performTextReplacement("clave-segura-1")
        compose.onNodeWithText("Guardar").performClick()
        awaitText("Contraseña actualizada")

        runBlocking {
            container.authRepository.logout()
            assertEquals(SessionOutcome.InvalidCredentials, container.authRepository.signIn(email, "clave-segura-1"))
            assertTrue(container.authRepository.signIn(email, "clave-nueva-2") is SessionOutcome.Success)
        }
    }
}

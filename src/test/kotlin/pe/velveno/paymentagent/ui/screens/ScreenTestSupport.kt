package pe.velveno.paymentagent.ui.screens

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer

/**
 * Una app nueva (AppContainer y sesión de proceso desde cero) contra el doble del servidor, y una
 * ComponentActivity registrada en Robolectric donde la prueba compone la pantalla.
 */
class ScreenTestSupport {
    val server = VelveNoStubServer().start()
    val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * Assigned in before(); reading it before the rule runs throws.
     */
    lateinit var container: AppContainer

    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app: Application = ApplicationProvider.getApplicationContext()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            AndroidKeyStoreStub.install()
            listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
                it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            }
            // Clears session events left by an earlier test in the same process before the new
            // container is built.
            UserSessionEvents.consume()
            container = AppContainer.init(app)
            runBlocking { container.sessionStore.setBaseUrl(server.baseUrl) }
            container.apiClientFactory.invalidate()
        }

        override fun after() = server.shutdown()
    }).around(compose)

    /** Abre la organización de [email] como su dueña (sin pagar, como toda organización nueva). */
    fun signUpOwner(email: String) = runBlocking {
        container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1")
    }

    /**
     * Exact match by default, unlike the substring default of the capture screens' helpers.
     */
    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Espera a que el servidor responda el pedido que retuvo [VelveNoStubServer.delayNext] y deja que la app lo reciba. */
fun AndroidComposeTestRule<*, *>.lateAnswer(answered: CountDownLatch) {
    // waitForIdle inside the loop keeps the main thread running while the server sends the held
    // response.
    waitUntil(10_000) { waitForIdle(); answered.count == 0L }
    // La app puede hacer aún otro pedido antes de aplicar la respuesta: varias vueltas del hilo principal.
    repeat(10) { Thread.sleep(50); waitForIdle() }
}

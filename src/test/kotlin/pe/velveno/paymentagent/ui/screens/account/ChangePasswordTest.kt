package pe.velveno.paymentagent.ui.screens.account

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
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

/** Cambio de contraseña con su view model, contra el doble del servidor. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ChangePasswordTest {
    private val server = VelveNoStubServer().start()
    private lateinit var container: AppContainer
    private val email = "duena@tienda.pe"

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

    private fun awaitUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun aWrongCurrentPasswordIsRefusedAndTheNewOneWorksAtTheNextLogIn() {
        val model = ChangePasswordViewModel()
        model.onCurrentChange("no-es-esta")
        model.onNewChange("clave-nueva-2")
        model.onRepeatChange("clave-nueva-3")
        assertFalse(model.uiState.value.canSubmit)
        model.onRepeatChange("clave-nueva-2")
        model.submit()
        awaitUntil { model.uiState.value.error != null }
        assertEquals("La contraseña actual no es correcta.", model.uiState.value.error)
        assertTrue(container.apiClientFactory.userSessionStore.snapshot.value.hasUserSession)

        model.onCurrentChange("clave-segura-1")
        model.submit()
        awaitUntil { model.uiState.value.success }
        assertEquals(ChangePasswordUiState(success = true), model.uiState.value)

        runBlocking {
            container.authRepository.logout()
            assertEquals(SessionOutcome.InvalidCredentials, container.authRepository.signIn(email, "clave-segura-1"))
            assertTrue(container.authRepository.signIn(email, "clave-nueva-2") is SessionOutcome.Success)
        }
    }
}

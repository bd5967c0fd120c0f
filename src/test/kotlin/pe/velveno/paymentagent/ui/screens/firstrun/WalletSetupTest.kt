/*
 * Drives WalletSetupViewModel directly, with no UI, against VelveNoStubServer. Setup clears the
 * process singletons and pending session events, builds a new AppContainer aimed at the server,
 * signs up an owner and marks the account paid. The test pairs one phone, adds its Yape account
 * with an alias and reads it back from the repository cache. It then pairs a second phone that
 * tries Yape and Plin, and expects only the Yape row to be flagged with a summary error.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import pe.velveno.paymentagent.data.repository.DeviceRepository.RegisterOutcome
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer

/** El paso de billeteras del primer uso con su view model, contra el doble del servidor. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class WalletSetupTest {
    /**
     * Each test instance starts its own server here, and tearDown shuts it down.
     */
    private val server = VelveNoStubServer().start()
    private lateinit var container: AppContainer
    private val email = "duena@tienda.pe"

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        // Nulling each class's static "instance" field makes AppContainer.init build a new
        // container instead of returning the previous test's.
        listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        UserSessionEvents.consume()
        container = AppContainer.init(ApplicationProvider.getApplicationContext())
        runBlocking {
            container.sessionStore.setBaseUrl(server.baseUrl)
            container.apiClientFactory.invalidate()
            container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1")
        }
        // The account exists only after signUp, so marking it paid has to come afterwards.
        server.markPaid(email)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Polls the condition every 10 ms and idles the main looper in between so tasks posted to it
     * run. It fails with "timed out" after 10 seconds.
     */
    private fun awaitUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Registers a device and asserts success. The fingerprint is derived from the label, so "Caja
     * 1" registers as "fp-Caja 1" and each label is a distinct phone.
     */
    private fun pair(label: String) = runBlocking {
        assertTrue(container.deviceRepository.registerDevice(label, "1.3.4", "15", "fp-$label") is RegisterOutcome.Success)
    }

    /**
     * Each call makes a new view model, waits for loading to finish and checks that the providers
     * arrive in the order yape, plin. It then leaves yape selected with the number 987654321.
     */
    private fun loaded(): WalletSetupViewModel = WalletSetupViewModel().also { model ->
        model.loadIfNeeded()
        awaitUntil { !model.uiState.value.isLoading }
        assertEquals(listOf("yape", "plin"), model.uiState.value.providers.map { it.code })
        model.toggle("yape")
        model.setNumber("yape", "987654321")
    }

    @Test
    fun thePairedPhoneAddsItsYapeAccountAndOneActiveOnAnotherPhoneIsMarked() {
        pair("Caja 1")
        val first = loaded()
        first.setAlias("yape", "Yape principal")
        var done = false
        // The completion callback is the only signal that the submission finished.
        first.submit { done = true }
        awaitUntil { done }
        val cached = runBlocking { container.walletAccountRepository.getCached() }
        assertEquals(listOf("yape" to "Yape principal"), cached.map { it.wallet_provider_code to it.alias })

        // A second label gives a second phone, on which the same yape number is already active on
        // "Caja 1".
        pair("Caja 2")
        val second = loaded()
        // Plin is selected as well, yet the expected error counts only one account, because plin
        // has no number set.
        second.toggle("plin")
        // Reaching completion would mean the submission succeeded, so the callback throws to fail
        // the test.
        second.submit { error("una cuenta activa en otro teléfono no se liquida") }
        awaitUntil { second.uiState.value.submitError != null }
        val state = second.uiState.value
        assertEquals(setOf("yape"), state.rowErrors.keys)
        assertEquals("No se pudo agregar 1 cuenta; revisa la fila marcada.", state.submitError)
    }
}

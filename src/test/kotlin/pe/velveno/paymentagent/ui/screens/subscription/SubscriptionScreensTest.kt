/*
 * Drives the four subscription screens through one mutable route string that stands in for the
 * app's navigation host: each screen's navigation callbacks only rewrite the route, and the
 * assertions read it back. Every test signs up an owner on the server double, some open an upgrade
 * request directly through BillingRepository, and then the composition is shown from a chosen
 * starting route. The waiting screen polls the server, so tests advance Compose's main clock to
 * let polls run, then wait for the route to change. The tests cover an unpaid organisation, a
 * pending request reused by a second payment, a payment confirmed by the double, and an expired
 * request.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pe.velveno.paymentagent.data.repository.BillingRepository
import pe.velveno.paymentagent.ui.screens.ScreenTestSupport
import pe.velveno.paymentagent.ui.theme.VelveNoTheme

/**
 * Suscripción: estado, pago, espera y resultado, con sus ViewModels y AppContainer contra el doble
 * del servidor. Las pantallas se enlazan como en VelveNoNavHost (rutas `subscription`,
 * `subscription/pay`, `subscription/waiting/{id}`, `subscription/result/{id}`).
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SubscriptionScreensTest {
    private val support = ScreenTestSupport()
    private val compose get() = support.compose
    private val email = "duena@tienda.pe"
    /**
     * Compose state: writing it from a callback or from the test body recomposes the `when` in
     * showFrom and swaps the screen, which is how test two reopens the pay and status screens.
     */
    private var route by mutableStateOf("subscription")

    @get:Rule val rules = support.rules

    private fun showFrom(start: String) {
        route = start
        compose.setContent {
            VelveNoTheme {
                // Reading route inside the content makes the composition observe it, so later
                // writes recompose this block.
                val current = route
                when {
                    current == "subscription" ->
                        SubscriptionScreen(onBack = {}, onGoPay = { route = "pay" }, onPaymentRequested = { route = "waiting/$it" })
                    current == "pay" ->
                        SubscriptionPayScreen(onBack = {}, onCreated = { route = "waiting/$it" }, onOpenExisting = { route = "waiting/$it" })
                    // The request id is whatever follows the prefix: "waiting/abc" opens the
                    // waiting screen for "abc".
                    current.startsWith("waiting/") ->
                        SubscriptionWaitingScreen(current.removePrefix("waiting/"), onBack = {}, onNavigateDecision = { route = "result/$it" })
                    // "done" matches no branch, so finishing leaves the content empty, and the
                    // test only checks the route.
                    current.startsWith("result/") ->
                        SubscriptionResultScreen(current.removePrefix("result/"), onFinished = { route = "done" }, onRetry = { route = "pay" })
                }
            }
        }
    }

    /** Abre una solicitud de pago con el repositorio de la app y devuelve su id. */
    private fun openRequest(): String = runBlocking {
        // The cast throws if the repository returns any outcome other than Created, which fails
        // the test during setup.
        val created = BillingRepository(support.container.apiClientFactory).createUpgradeRequest("pro", "Ana Pérez")
        (created as BillingRepository.CreateOutcome.Created).request.id
    }

    /** Espera la navegación, que llega por el hilo principal de Robolectric. */
    private fun waitForRoute(reached: () -> Boolean) = compose.waitUntil(15_000) {
        // Each check first drains pending main-thread work, so a navigation callback has already
        // rewritten route when reached() reads it; after 15 000 ms waitUntil throws.
        compose.waitForIdle()
        reached()
    }

    /** Deja correr la consulta de la espera (cada 5 s) y su cuenta (cada 1 s). */
    private fun letTheWaitingScreenPoll() {
        // 6 000 ms of test clock covers one 5 s poll interval and six 1 s countdown ticks.
        compose.mainClock.advanceTimeBy(6_000)
        compose.waitForIdle()
    }

    @Test
    fun aNewOrganisationIsUnpaidWithThePriceAndTheCallToPay() {
        support.signUpOwner(email)
        showFrom("subscription")

        support.waitForText("Sin suscripción activa")
        compose.onNodeWithText("Plan Pro").assertExists()
        compose.onNodeWithText("S/ 30.00 / mes").assertExists()
        compose.onNodeWithText("Pagar suscripción").performClick()
        assertEquals("pay", route)
    }

    @Test
    fun payingOpensARequestThatStaysPendingWhileUnpaidAndASecondPayGoesToIt() {
        support.signUpOwner(email)
        showFrom("pay")

        support.waitForText("Generar monto de pago")
        compose.onNodeWithText("Generar monto de pago").performScrollTo().performClick()
        waitForRoute { route.startsWith("waiting/") }
        val requestId = route.removePrefix("waiting/")
        support.waitForText("S/ 30.00")
        // About 18 s of polling with nothing paid leaves the route on the same waiting screen.
        repeat(3) { letTheWaitingScreenPoll() }
        assertEquals("waiting/$requestId", route)
        compose.onNodeWithText("Vence en", substring = true).assertExists()

        // Otro pago con la solicitud abierta: el servidor lo rechaza y la pantalla lleva a la abierta.
        route = "pay"
        support.waitForText("Generar monto de pago")
        compose.onNodeWithText("Generar monto de pago").performScrollTo().performClick()
        // The server's rejection of a second open request reaches the screen as this message, and
        // the button below it leads to the request that is already open.
        support.waitForText("Ya tienes una solicitud de pago en curso.")
        compose.onNodeWithText("Ver la solicitud", substring = true).performScrollTo().performClick()
        waitForRoute { route.startsWith("waiting/") }
        assertEquals("waiting/$requestId", route)

        // El estado de la suscripción también lleva a la solicitud abierta.
        route = "subscription"
        // No click is needed: the status screen itself calls onPaymentRequested when a request is
        // open.
        waitForRoute { route.startsWith("waiting/") }
        assertEquals("waiting/$requestId", route)
    }

    @Test
    fun aRequestPaidByTheTestIsConfirmedOnTheResult() {
        support.signUpOwner(email)
        val requestId = openRequest()
        showFrom("waiting/$requestId")
        support.waitForText("S/ 30.00")

        // The double marks the request as paid by the owner's email, and the next poll picks up
        // the change.
        support.server.markPaid(email)
        letTheWaitingScreenPoll()
        waitForRoute { route == "result/$requestId" }
        support.waitForText("¡Pago confirmado!")
        compose.onNodeWithText("Tu suscripción está activa hasta el", substring = true).assertExists()
        compose.onNodeWithText("Listo").performClick()
        assertEquals("done", route)
    }

    @Test
    fun aRequestLeftToExpireEndsAsExpiredAndOffersANewOne() {
        support.signUpOwner(email)
        // Set before openRequest so this request gets a one-second lifetime.
        support.server.upgradeTtlSeconds = 1
        val requestId = openRequest()
        showFrom("waiting/$requestId")
        support.waitForText("S/ 30.00")

        // A real sleep, because the request's expiry depends on wall-clock time, which advancing
        // Compose's main clock does not move.
        Thread.sleep(1_200)
        letTheWaitingScreenPoll()
        waitForRoute { route == "result/$requestId" }
        support.waitForText("La solicitud venció")
        compose.onNodeWithText("Nueva solicitud").performClick()
        assertEquals("pay", route)
        // Once the request has expired, the session store no longer keeps its id, so the next
        // payment is not sent back to it.
        assertTrue(support.container.apiClientFactory.userSessionStore.getOpenUpgradeRequestId() == null)
    }
}

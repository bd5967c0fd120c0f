/*
 * Drives the data layer that AppContainer wires up against VelveNoStubServer over HTTP: sign-up
 * and sign-in, token refresh and its failures, logout, device pairing behind the subscription
 * check, wallet accounts, and payment ingestion with its totals. Every test starts from a fresh
 * container whose session store points at the server's base URL. Each assertion reads results back
 * through the session snapshot, the repositories or UserSessionEvents, so it covers both the
 * outcome returned and the state left behind.
 */
package pe.velveno.paymentagent.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.dto.NotificationIngestRequest
import pe.velveno.paymentagent.data.repository.AuthRepository.SessionOutcome
import pe.velveno.paymentagent.data.repository.CashSummaryRepository
import pe.velveno.paymentagent.data.repository.DeviceRepository.RegisterOutcome
import pe.velveno.paymentagent.data.repository.NotificationRepository.IngestOutcome
import pe.velveno.paymentagent.data.repository.SubscriptionRepository
import pe.velveno.paymentagent.data.repository.WalletAdminRepository
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer
import pe.velveno.paymentagent.util.RecaudoDateRanges
import java.time.ZoneId
import java.time.ZonedDateTime

/** La capa de datos tal como la arma AppContainer, contra el doble del servidor VelveNo. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val server = VelveNoStubServer().start()
    private lateinit var container: AppContainer
    private val email = "duena@tienda.pe"

    /**
     * Read anew on each access, so after any call it shows the store's current session rather than
     * an earlier copy.
     */
    private val session get() = container.apiClientFactory.userSessionStore.snapshot.value

    @Before
    fun setUp() {
        // Installed before AppContainer.init, so whatever the container builds finds it already in
        // place.
        AndroidKeyStoreStub.install()
        // Singletons de proceso: cada prueba arranca con su propia app.
        listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
            // Reflection sets the static instance field of both classes to null, so init below has
            // to build a new container and a new session store.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Drops any session-ended event left pending by an earlier test, so the pending assertions
        // see only this test's event.
        UserSessionEvents.consume()
        container = AppContainer.init(ApplicationProvider.getApplicationContext())
        // The base URL is stored before invalidate, so the clients built afterwards use the stub
        // server's URL.
        runBlocking { container.sessionStore.setBaseUrl(server.baseUrl) }
        container.apiClientFactory.invalidate()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun signUp(): SessionOutcome = runBlocking {
        container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1")
    }

    @Test
    fun signUpAndLogInOpenASessionAndAWrongPasswordIsRefused() = runBlocking {
        // The cast fails the test on any outcome other than Success; the new account's role is
        // owner.
        val signedUp = signUp() as SessionOutcome.Success
        assertEquals("owner", signedUp.me.role)
        container.authRepository.logout()

        // A wrong password gives InvalidCredentials and opens no session. The right one then
        // succeeds and stores the profile with the organisation name given at sign-up.
        assertEquals(SessionOutcome.InvalidCredentials, container.authRepository.signIn(email, "otra"))
        assertFalse(session.hasUserSession)
        assertTrue(container.authRepository.signIn(email, "clave-segura-1") is SessionOutcome.Success)
        assertTrue(session.hasUserSession)
        assertEquals("Bodega Ana", session.profile?.organizationName)
    }

    /** Inicia sesión y deja guardado un token de acceso que el servidor rechaza con 401. */
    private fun signUpWithARejectedAccessToken() {
        signUp()
        val store = container.apiClientFactory.userSessionStore
        // Only the access token is swapped. The refresh token from sign-up stays, so the next call
        // can recover through it.
        store.setTokens("vencido", store.getRefreshTokenBlocking())
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedOnA401() = runBlocking {
        signUpWithARejectedAccessToken()

        // refreshMe runs into the 401, gets past it through a refresh, and ends up with an access
        // token different from the rejected one.
        assertTrue(container.authRepository.refreshMe().isSuccess)
        assertNotEquals("vencido", container.apiClientFactory.userSessionStore.getAccessTokenBlocking())
        assertTrue(session.hasUserSession)
    }

    @Test
    fun aRejectedRefreshEndsTheSessionAndSignalsIt() = runBlocking {
        signUpWithARejectedAccessToken()
        // The stub refuses the coming refresh, so the 401 cannot be recovered and the session has
        // to end.
        server.failNextRefresh(401)

        assertTrue(container.authRepository.refreshMe().isFailure)
        assertFalse(session.hasUserSession)
        assertEquals("expired", session.sessionEndedReason)
        assertTrue(session.isSessionExpired())
        // The reason is written into the session snapshot and also published on
        // UserSessionEvents.pending.
        assertEquals(UserSessionEvents.Reason.EXPIRED, UserSessionEvents.pending.value)
    }

    @Test
    fun aDisabledAccountEndsTheSessionAsDisabled() = runBlocking {
        signUp()
        // The account is disabled after sign-up. refreshMe then fails and ends the session with
        // reason disabled instead of expired.
        server.disableUser(email)

        assertTrue(container.authRepository.refreshMe().isFailure)
        assertEquals("disabled", session.sessionEndedReason)
        assertEquals(UserSessionEvents.Reason.DISABLED, UserSessionEvents.pending.value)
    }

    @Test
    fun logoutWipesTheSession() = runBlocking {
        signUp()
        // An open upgrade request id is stored first, so the test can show that logout clears it
        // along with the tokens and the profile.
        container.apiClientFactory.userSessionStore.setOpenUpgradeRequestId("up-1")
        container.authRepository.logout()

        assertFalse(session.hasUserSession)
        assertNull(session.profile)
        assertNull(container.apiClientFactory.userSessionStore.getRefreshTokenBlocking())
        assertNull(container.apiClientFactory.userSessionStore.getOpenUpgradeRequestId())
    }

    @Test
    fun anUnpaidOrganisationCannotPairAndItsSubscriptionIsNotActive() = runBlocking {
        signUp()
        // A new organisation's subscription is anything but active. Pairing is then refused with
        // SubscriptionRequired and leaves no device token stored.
        val subscription = SubscriptionRepository(container.apiClientFactory).refresh().getOrThrow()
        assertTrue(subscription.subscription?.status != "active")
        assertEquals(RegisterOutcome.SubscriptionRequired, container.deviceRepository.registerDevice("Caja 1", "1.3.4", "15", "fp-1"))
        assertNull(container.sessionStore.getDeviceTokenBlocking())
    }

    /** Empareja el teléfono (organización pagada por el test) y le crea una cuenta Yape. */
    private fun pairWithYape(): String = runBlocking {
        signUp()
        // The organisation is marked paid before registering, because an unpaid one gets
        // SubscriptionRequired, as the test above shows.
        server.markPaid(email)
        val paired = container.deviceRepository.registerDevice("Caja 1", "1.3.4", "15", "fp-1") as RegisterOutcome.Success
        val created = WalletAdminRepository(container.apiClientFactory)
            .createWalletAccount(paired.response.id, "yape", "987 654 321", "Caja")
        (created as WalletAdminRepository.CreateOutcome.Created).account.id
    }

    @Test
    fun aPairedDeviceReadsItsWalletAccounts() = runBlocking {
        val accountId = pairWithYape()
        assertEquals(container.sessionStore.getDeviceTokenBlocking()?.isNotBlank(), true)

        val accounts = container.walletAccountRepository.refresh().getOrThrow()
        assertEquals(listOf(accountId), accounts.map { it.id })
        // The account number was created with spaces and comes back as digits only.
        assertEquals("987654321", accounts.single().account_identifier)
        assertEquals(accounts, container.walletAccountRepository.cached)
    }

    @Test
    fun anIngestedPaymentShowsInTheListTheDailyTotalsAndTheCashSummary() = runBlocking {
        val accountId = pairWithYape()
        val request = NotificationIngestRequest(
            device_wallet_account_id = accountId, amount = 25.5, payer_name = "Luis Rojas",
            raw_title = "Yape", raw_text = "Luis Rojas te envió un pago por S/ 25.50",
            captured_at = ZonedDateTime.now().toOffsetDateTime().toString(),
        )
        val first = container.notificationRepository.ingest(request) as IngestOutcome.Success
        assertTrue(first.isNew)
        // Ingesting the same request again still succeeds but reports isNew false, so a repeated
        // capture is not counted as a new payment.
        assertFalse((container.notificationRepository.ingest(request) as IngestOutcome.Success).isNew)

        // This is today's range in the system zone. Listing, daily totals and the cash summary all
        // use it, and each must see only the one 25.5 payment.
        val today = RecaudoDateRanges.today(ZonedDateTime.now())
        val listed = container.notificationRepository.list(startDate = today.startDate, endDate = today.endDate).getOrThrow()
        assertEquals(listOf(first.notification.id), listed.map { it.id })
        val totals = container.notificationRepository
            .dailyTotals(today.startDate!!, today.endDate!!, ZoneId.systemDefault().id).getOrThrow()
        assertEquals(25.5, totals.sumOf { it.total }, 0.001)
        val summary = CashSummaryRepository(container.apiClientFactory).getSummary(today.startDate, today.endDate, deviceOnly = true).getOrThrow()
        assertEquals(25.5, summary.total, 0.001)
        assertEquals(1, summary.notifications_count)
    }
}

/*
 * Drives the capture phone's home and history screens end to end under Robolectric, with real view
 * models and an AppContainer pointed at the stub server. Each test resets the process singletons,
 * seeds data through the real repositories (sign-up, pairing, wallet accounts, ingested payments),
 * then composes one screen inside the theme and a Scaffold that shares a single snackbar host.
 * Because view-model loads run asynchronously, the helpers poll the semantics tree or the view
 * model's uiState with a 10-second limit. Intents that banners and links start are read back from
 * the shadow application, and every audio source handed to MediaPlayer is recorded in played.
 */
package pe.velveno.paymentagent.ui.screens

import android.app.Application
import android.content.ComponentName
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.time.ZonedDateTime
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowMediaPlayer
import pe.velveno.paymentagent.BuildConfig
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.dto.NotificationIngestRequest
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.DeviceRepository.RegisterOutcome
import pe.velveno.paymentagent.data.repository.NotificationRepository.IngestOutcome
import pe.velveno.paymentagent.data.repository.WalletAdminRepository
import pe.velveno.paymentagent.printing.PrinterSettingsStore
import pe.velveno.paymentagent.printing.StandInPrinter
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer
import pe.velveno.paymentagent.ui.screens.history.HistoryScreen
import pe.velveno.paymentagent.ui.screens.history.HistoryViewModel
import pe.velveno.paymentagent.ui.screens.home.HomeScreen
import pe.velveno.paymentagent.ui.screens.home.HomeViewModel
import pe.velveno.paymentagent.ui.theme.VelveNoTheme

/** Inicio e historial de un teléfono de captura, con sus view models y AppContainer, contra el doble del servidor. */
@Config(application = Application::class, qualifiers = "w411dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class CapturePhoneScreensTest {
    /**
     * The Application that Robolectric builds for each test, as set by the Config annotation.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started when the field is initialized, so before any rule or setUp runs; tearDown shuts it
     * down.
     */
    private val server = VelveNoStubServer().start()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The outer rule runs first, so ComponentActivity is registered with the shadow package
     * manager before the compose rule starts it; with the order reversed, the activity would not
     * resolve when the compose rule launches it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    /**
     * Built fresh in setUp after the singletons are reset; every helper and test reaches
     * repositories and stores through it.
     */
    private lateinit var container: AppContainer
    private val email = "duena@tienda.pe"
    /**
     * Passed both to the Scaffold's host in show and to each screen, so the screen's messages land
     * in the same tree that waitFor searches.
     */
    private val snackbar = SnackbarHostState()
    /**
     * A thread-safe list, so the media info provider can append to it while waitUntil reads it
     * from the test thread.
     */
    private val played = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        // Installed before the container is built.
        AndroidKeyStoreStub.install()
        // Singletons de proceso: cada prueba arranca con su propia app.
        listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
            // Nulls the static instance field of both classes by reflection, so init builds new
            // objects instead of reusing the previous test's; this depends on each class keeping a
            // field with exactly that name.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // Must follow the reset above, or it would hand back the previous test's container.
        container = AppContainer.init(app)
        // Points requests at this test's stub server and clears the revoked and disconnected
        // flags, so home opens without the unlinked or stopped-capture banners; the banner test
        // sets them again itself.
        runBlocking {
            container.sessionStore.setBaseUrl(server.baseUrl)
            container.sessionStore.setDeviceRevoked(false)
            container.sessionStore.setListenerConnected(true)
            // Removes any printer a previous test saved; only the reprint test configures one.
            PrinterSettingsStore(app).clear()
        }
        container.apiClientFactory.invalidate()
        // El audio que llega al reproductor queda anotado.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            played += source.toString()
            // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay, so each source
            // reports 1 ms of audio and prepares at once.
            ShadowMediaPlayer.MediaInfo(1, 0)
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /** Empareja el teléfono (organización pagada por el test) con una cuenta Yape y una Plin. */
    private fun pairPhone(): Map<String, String> = runBlocking {
        container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1")
        // Without this the new organization has no paid subscription; the subscription-banner test
        // skips pairing and depends on that.
        server.markPaid(email)
        // Uses the same fingerprint fp-1 that was given at sign-up.
        val paired = container.deviceRepository.registerDevice("Caja 1", "1.3.4", "15", "fp-1") as RegisterOutcome.Success
        val admin = WalletAdminRepository(container.apiClientFactory)
        val accounts = listOf("yape", "plin").associateWith { code ->
            (admin.createWalletAccount(paired.response.id, code, null, null) as WalletAdminRepository.CreateOutcome.Created).account.id
        }
        // Refreshes the container's own account list, so screens that read it see both new
        // accounts.
        container.walletAccountRepository.refresh() // como al abrir la app
        accounts
    }

    /**
     * Ingests one payment through the repository, as if the listener had captured it. For example,
     * amount 25.5 from Luis Rojas produces the text "Luis Rojas te envió S/ 25.5" and the
     * timestamp as an ISO string with offset.
     */
    private fun pay(account: String, amount: Double, payer: String, at: ZonedDateTime = ZonedDateTime.now()): NotificationRead =
        runBlocking {
            val request = NotificationIngestRequest(account, amount, payer, "Pago", "$payer te envió S/ $amount", at.toOffsetDateTime().toString())
            (container.notificationRepository.ingest(request) as IngestOutcome.Success).notification
        }

    /**
     * Shared by home and history: the Scaffold's content padding goes straight to the screen.
     */
    private fun show(screen: @Composable (PaddingValues) -> Unit) {
        compose.setContent {
            VelveNoTheme { Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { screen(it) } }
        }
    }

    /**
     * The callbacks default to doing nothing; a test passes its own only when it counts or records
     * navigation.
     */
    private fun home(
        onSignInAgain: () -> Unit = {},
        onOpenSubscription: () -> Unit = {},
        onSignInExpired: (String?) -> Unit = {},
    ) = show { HomeScreen(HomeViewModel(), snackbar, it, onSignInAgain, onOpenSubscription, onSignInExpired) }

    /**
     * Returns the same view model the screen uses, so a test can wait on uiState flags that do not
     * change visible text.
     */
    private fun history(): HistoryViewModel = HistoryViewModel().also { vm -> show { HistoryScreen(vm, snackbar, it) } }

    /**
     * fetchSemanticsNodes returns an empty list when nothing matches instead of failing, so this
     * works inside a waitUntil poll.
     */
    private fun seen(text: String, substring: Boolean = true) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits until at least one node matches; later actions on the returned node fail if more than
     * one node carries the text.
     */
    private fun waitFor(text: String, substring: Boolean = true): SemanticsNodeInteraction {
        compose.waitUntil(10_000) { seen(text, substring) }
        return compose.onNodeWithText(text, substring)
    }

    /** Espera un estado del view model: el hilo principal (el del test) se deja correr entre vueltas. */
    private fun settle(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * Waits until no node contains the text, for example the empty-state line once rows arrive.
     */
    private fun waitGone(text: String) = compose.waitUntil(10_000) { !seen(text) }

    /** Las acciones de los banners van tras " · "; los chips se buscan por su texto exacto. */
    private fun click(text: String, substring: Boolean = true) = waitFor(text, substring).performClick()

    @Test
    fun homeShowsTodaysTotalAndLatestPaymentsAndRefreshesOnACapturedPayment() {
        val yape = pairPhone().getValue("yape")
        home()
        waitFor("Esperando pagos…")
        compose.onNodeWithText("0 pagos").assertExists()

        pay(yape, 25.5, "Luis Rojas")
        val captured = pay(yape, 12.0, "María Paz")
        // Only the second payment is announced as an event. The refresh it triggers also brings in
        // the first payment, which was ingested silently.
        PaymentEvents.emit(PaymentEvents.Payment(captured.id, 12.0, "María Paz", "Yape"))
        waitFor("Nuevo pago: S/ 12.00 de María Paz · Yape")
        // 25.50 plus 12.00 gives the total 37.50.
        waitFor("S/ 37.50")
        compose.onNodeWithText("2 pagos").assertExists()
        compose.onNodeWithText("Luis Rojas").assertExists()
        compose.onNodeWithText("Pagos recientes").assertExists()
        waitGone("Esperando pagos…")
    }

    @Test
    fun aRevokedPhoneMissingNotificationAccessAndADisconnectedListenerShowBannersThatAct() {
        pairPhone()
        // The device id was stored during pairing; the !! fails the test if it is missing.
        server.revokeDevice(container.sessionStore.getDeviceIdBlocking()!!)
        runBlocking {
            container.heartbeatRepository.sendHeartbeat("online", 80, "wifi") // 401: el teléfono queda revocado
            container.sessionStore.setListenerConnected(false) // como lo deja el listener al desconectarse
        }
        var signInAgain = 0
        // Counts how many times the revoked banner's action reaches the sign-in callback.
        home(onSignInAgain = { signInAgain++ })

        click("Dar acceso a notificaciones")
        // nextStartedActivity returns and removes the oldest recorded intent, so the checks below
        // see only the next banner's intent.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        waitFor("Captura detenida")
        click("Revisar autoarranque")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action)
            assertEquals(Uri.fromParts("package", app.packageName, null), it.data)
        }
        waitFor("Dispositivo desvinculado")
        // Re-linking must call the callback exactly once and leave no device token in the session
        // store.
        click("Volver a vincular")
        compose.waitUntil(10_000) { signInAgain == 1 }
        assertNull(container.sessionStore.getDeviceTokenBlocking())
    }

    @Test
    fun anUnpaidSubscriptionAndAnEndedSessionShowBannersThatAct() {
        // The test signs up without markPaid, so the organization has no active subscription.
        runBlocking { container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1") }
        var subscription = 0
        var signInEmail: String? = null
        home(onOpenSubscription = { subscription++ }, onSignInExpired = { signInEmail = it })

        waitFor("Sin suscripción activa")
        click("Ver suscripción")
        compose.waitUntil(10_000) { subscription == 1 }

        // La sesión vence: el servidor rechaza el token y el refresh.
        val store = container.apiClientFactory.userSessionStore
        // Swaps in a bad access token but keeps the real refresh token. The next refresh then
        // fails with 401, so refreshMe cannot recover and the session counts as ended.
        store.setTokens("vencido", store.getRefreshTokenBlocking())
        server.failNextRefresh(401)
        runBlocking { container.authRepository.refreshMe() }
        waitFor("Tu sesión en Bodega Ana venció")
        click("Ingresar")
        // The callback receives the owner's email, so login can be prefilled.
        compose.waitUntil(10_000) { signInEmail == email }
    }

    @Test
    fun historyGroupsByDayWithTheServersTotalsFiltersAndPages() {
        val accounts = pairPhone()
        val yape = accounts.getValue("yape")
        val now = ZonedDateTime.now()
        pay(yape, 10.0, "Ana Hoy", now)
        pay(accounts.getValue("plin"), 5.0, "Pedro Plin", now)
        pay(yape, 7.0, "Beto Ayer", now.minusDays(1))
        repeat(50) { pay(yape, 1.0, "Cliente $it", now.minusDays(2).withHour(12).plusSeconds(it.toLong())) }
        pay(yape, 3.0, "Carla Antes", now.minusDays(3).withHour(12))
        val vm = history()

        waitFor("Ana Hoy")
        compose.onNodeWithText("S/ 15.00 · 2 pagos").assertExists()
        assertFalse(seen("Beto Ayer"))
        click("Plin", substring = false)
        waitGone("Ana Hoy")
        waitFor("S/ 5.00 · 1 pago")
        click("Todas", substring = false)
        waitFor("Ana Hoy")

        click("Ayer", substring = false)
        waitFor("Beto Ayer")
        waitGone("Ana Hoy")
        compose.onNodeWithText("S/ 7.00 · 1 pago").assertExists()
        // Picking today's date in the picker brings back the same rows as the default range.
        click("Fecha", substring = false) // el selector abre en hoy
        click("Aceptar", substring = false)
        waitFor("Ana Hoy")
        waitGone("Beto Ayer")
        click("Mes", substring = false)
        // The month refresh may leave the visible text unchanged, so the test waits on the view
        // model's flag instead of on text.
        settle { !vm.uiState.value.isRefreshing }
        compose.onNodeWithText("S/ 15.00 · 2 pagos").assertExists()
        // Yesterday belongs to the month view only when it falls in the current month; on the
        // first of a month it does not.
        assertEquals(now.minusDays(1).month == now.month, seen("Beto Ayer"))

        // Seven days covers 2 + 1 + 50 + 1 = 54 rows. The first page holds 50 of them, so reaching
        // the list end must fetch the remaining 4.
        click("7 días", substring = false)
        waitFor("Beto Ayer")
        // La primera página trae 50; al llegar al final se pide la siguiente.
        val list = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText("Más detalle →"))
        settle { vm.uiState.value.notifications.size == 54 }
        list.performScrollToNode(hasText("Carla Antes"))
        compose.onNodeWithText("S/ 3.00 · 1 pago").assertExists()
    }

    @Test
    fun aFilterChangedWhileEarlierLoadsAreUnderwayShowsOnlyItsOwnRows() {
        val accounts = pairPhone()
        val yape = accounts.getValue("yape")
        val now = ZonedDateTime.now()
        pay(accounts.getValue("plin"), 5.0, "Pedro Plin", now)
        pay(yape, 7.0, "Beto Ayer", now.minusDays(1))
        repeat(50) { pay(yape, 1.0, "Cliente $it", now.minusDays(2).withHour(12).plusSeconds(it.toLong())) }
        pay(yape, 3.0, "Carla Antes", now.minusDays(3).withHour(12))
        val vm = history()
        waitFor("Pedro Plin")

        // Plin responde tarde, ya elegida Yape: su respuesta no reemplaza la de Yape.
        val plinAnswered = server.delayNext("wallet_provider_code=plin", 1_000)
        click("Plin", substring = false)
        click("Yape", substring = false)
        waitFor("No hay pagos en este rango.")
        compose.lateAnswer(plinAnswered)
        assertFalse(seen("Pedro Plin"))

        // La página siguiente de "7 días" llega tras cambiar a "Ayer": no se suma a sus filas.
        val nextPageAnswered = server.delayNext("skip=50", 1_000)
        // With Yape still selected, seven days has 52 rows (Beto, fifty clients, Carla), so the
        // page request with skip=50 is the one held back.
        click("7 días", substring = false)
        waitFor("Beto Ayer")
        val list = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText("Más detalle →"))
        settle { vm.uiState.value.isLoadingMore }
        click("Ayer", substring = false)
        compose.lateAnswer(nextPageAnswered)
        settle { !vm.uiState.value.isRefreshing }
        // Yesterday's Yape range has only Beto. The held second page of seven days arrives after
        // the switch and must not be added.
        assertEquals(listOf("Beto Ayer"), vm.uiState.value.notifications.map { it.payer_name })
    }

    @Test
    fun aNextPageThatFailsIsAskedForAgainWhenTheListEndIsReachedAgain() {
        val yape = pairPhone().getValue("yape")
        val now = ZonedDateTime.now()
        repeat(50) { pay(yape, 1.0, "Cliente $it", now.minusDays(2).withHour(12).plusSeconds(it.toLong())) }
        pay(yape, 3.0, "Carla Antes", now.minusDays(3).withHour(12))
        val vm = history()
        click("7 días", substring = false)
        waitFor("Cliente 49")

        server.failNext("skip=50", 503)
        val list = compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        list.performScrollToNode(hasText("Más detalle →"))
        waitFor("No se pudieron cargar más pagos. Inténtalo de nuevo.")
        // Scrolling back to the top and down again reaches the list end a second time, and that
        // retries the page that failed.
        list.performScrollToIndex(0)
        list.performScrollToNode(hasText("Más detalle →"))
        settle { vm.uiState.value.notifications.size == 51 }
        list.performScrollToNode(hasText("Carla Antes"))
    }

    @Test
    fun aRangeWithNoPaymentsAfterOneWithRowsShowsTheEmptyStateAndThePanelButton() {
        val yape = pairPhone().getValue("yape")
        pay(yape, 10.0, "Ana Hoy")
        pay(yape, 5.0, "Beto Hoy")
        history()
        waitFor("Beto Hoy")
        click("Ayer", substring = false)
        waitFor("No hay pagos en este rango.")
        waitFor("Ver todo el negocio en panel web")
    }

    @Test
    fun aRowsVoiceIsPlayedAndItsReceiptReprintedOrTheMissingPrinterReported() {
        pay(pairPhone().getValue("yape"), 25.5, "Luis Rojas")
        val store = PrinterSettingsStore(app)
        val printer = StandInPrinter(app).also { runBlocking { it.save(store) } }
        history()

        waitFor("Luis Rojas")
        compose.onNodeWithContentDescription("Escuchar el anuncio del pago de Luis Rojas").performClick()
        compose.waitUntil(10_000) { played.isNotEmpty() }

        compose.onNodeWithContentDescription("Reimprimir el recibo del pago de Luis Rojas").performClick()
        // The reprint has finished once the store records a last success time; the checks on the
        // printed text wait for that.
        compose.waitUntil(10_000) { runBlocking { store.getHealth().lastSuccessAt != null } }
        assertTrue(printer.text().contains("* R E I M P R E S I Ó N *"))
        assertTrue(printer.text().contains("S/ 25.50"))

        // With the printer settings cleared, the same button must report the missing printer.
        runBlocking { store.clear() }
        compose.onNodeWithContentDescription("Reimprimir el recibo del pago de Luis Rojas").performClick()
        waitFor("No hay impresora configurada en este teléfono")
    }

    @Test
    fun thePanelWebLinkOpensThePanelWithTheServersHandoffToken() {
        pairPhone()
        history()

        click("Ver todo el negocio en panel web")
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        val link = shadowOf(app).nextStartedActivity.data!!
        assertEquals(BuildConfig.PANEL_HOST, link.host)
        assertEquals("/auth/handoff", link.path)
        assertTrue(link.getQueryParameter("token")!!.startsWith("wh_"))
        assertEquals("/notifications", link.getQueryParameter("next"))
    }
}

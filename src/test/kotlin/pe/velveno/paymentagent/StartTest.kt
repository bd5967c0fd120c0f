/*
 * Runs the app the way the manifest starts it: the real Application and MainActivity, talking to a
 * VelveNoStubServer. Each test first builds account state through the AppContainer repositories
 * and launches the activity from an intent the package manager resolves. It then drives the
 * Compose screens through their semantics tree, finding nodes by text and invoking their click or
 * set-text actions, and polls with await until the expected text appears. setUp points the session
 * store at this test's server and installs a synchronous test WorkManager. tearDown closes the
 * scenarios, stops the server and clears the process singletons, so the next test gets a new
 * container.
 */
package pe.velveno.paymentagent

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import java.time.OffsetDateTime
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.Constants
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.dto.NotificationIngestRequest
import pe.velveno.paymentagent.data.repository.AuthRepository
import pe.velveno.paymentagent.data.repository.DeviceRepository.RegisterOutcome
import pe.velveno.paymentagent.data.repository.InviteRepository
import pe.velveno.paymentagent.data.repository.WalletAdminRepository
import pe.velveno.paymentagent.speaker.SpeakerService
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.workers.WorkerScheduler
import pe.velveno.paymentagent.stubs.VelveNoStubServer

/** La app tal como la arranca el manifiesto (VelveNoApplication y MainActivity), contra el doble del servidor. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * JUnit creates a new StartTest for each test method, so each test gets its own empty server,
     * which tearDown shuts down.
     */
    private val server = VelveNoStubServer().start()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is looked up on every access instead of being captured at construction, so it follows
     * the singleton that resetProcess clears.
     */
    private val container get() = AppContainer.get()
    /**
     * Tests set phoneMode directly on this store to skip the role screens.
     */
    private val store get() = container.apiClientFactory.userSessionStore
    private val email = "duena@tienda.pe"
    /**
     * Each launched scenario is kept here so tearDown can close them all and nodes() can read the
     * most recent one.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() {
        // Enqueued workers run on a synchronous executor, so their unique-work state can be read
        // through scheduled() right after the app schedules them.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The base URL has to be stored before invalidate(), so that the API clients built
        // afterwards point at this test's server.
        runBlocking { container.sessionStore.setBaseUrl(server.baseUrl) }
        container.apiClientFactory.invalidate()
        // Every media source reports a 200 ms duration with no preparation delay, so announcement
        // playback completes as the looper is advanced.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    @After
    fun tearDown() {
        // Scenarios close before the server stops. resetProcess runs last to drop the AppContainer
        // and UserSessionStore instances the activity created.
        scenarios.forEach { it.close() }
        server.shutdown()
        resetProcess()
    }

    /** Abre la Activity que el manifiesto resuelve para el intent del lanzador o del link. */
    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        // With no link this is the launcher intent. A link becomes a browsable VIEW intent, which
        // tests the manifest's deep-link filters.
        val intent = if (link == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // If no manifest entry matches the intent, the !! fails here. Otherwise the resolved class
        // is launched explicitly.
        val target = app.packageManager.resolveActivity(intent.setPackage(app.packageName), 0)!!.activityInfo
        return ActivityScenario.launch<MainActivity>(intent.setClassName(app, target.name)).also { scenarios += it }
    }

    /** Deja correr el tiempo real (red, workers) y el de la UI hasta que [condition] se cumple. */
    private fun await(condition: () -> Boolean) {
        // The 20 s limit is wall-clock time, because network calls and workers run on real threads
        // while the main looper moves only when idled here.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // On timeout the message lists every text on screen, which shows where the flow
            // stopped.
            check(System.currentTimeMillis() < end) { "No se cumplió en 20 s; en pantalla: ${nodes().flatMap(::texts)}" }
            // Each pass advances the paused main looper by 50 ms of virtual time, then sleeps 20
            // ms of real time to let background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Los nodos de semántica (fusionados) de la pantalla de la Activity abierta. */
    private fun nodes(): List<SemanticsNode> {
        val found = mutableListOf<SemanticsNode>()
        // Pre-order, depth-first: a parent is listed before its children, so first{} finds outer
        // nodes first and last{} finds later ones.
        fun collect(node: SemanticsNode) {
            found += node
            node.children.forEach(::collect)
        }
        // The whole view hierarchy is walked because a Compose root can sit anywhere under the
        // decor view, and more than one root can exist.
        fun walk(view: View) {
            if (view is ViewRootForTest) {
                // Lo que el teléfono hace al dibujar cada cuadro y Robolectric no: medir lo que Compose dejó pendiente.
                @OptIn(ExperimentalComposeUiApi::class) view.measureAndLayoutForTest()
                collect(view.semanticsOwner.rootSemanticsNode)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // Only the most recent activity is read. A showing dialog's window is read after it, so
        // the dialog's nodes come last in the list.
        scenarios.lastOrNull()?.onActivity { walk(it.window.decorView) }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::walk)
        return found
    }

    /**
     * Both the Text entries and the current EditableText are returned, so a field matches on its
     * typed content as well as on its label.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /**
     * This is a substring match: see("Ayer") passes for any node text that contains it.
     */
    private fun see(text: String) = await { nodes().any { node -> texts(node).any { text in it } } }

    private fun type(label: String, text: String) {
        see(label)
        // Unlike see, this needs a node whose texts include the label exactly and that also
        // exposes SetText. Otherwise first throws.
        nodes().first { label in texts(it) && SemanticsActions.SetText in it.config }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    }

    /**
     * This uses the newest scenario, matching the screen that nodes() reads.
     */
    private fun back() = scenarios.last().onActivity { it.onBackPressedDispatcher.onBackPressed() }

    private fun tap(text: String) {
        see(text)
        // see only waits until the text shows up somewhere. The target must then hold this exact
        // text among its merged texts and have OnClick, or first throws NoSuchElementException.
        nodes().first { text in texts(it) && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
    }

    /**
     * Returns the sign-up outcome; the server-address test checks it for Success.
     */
    private fun signUp() = runBlocking {
        container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1")
    }

    /** Teléfono que cobra: organización pagada (por el test), teléfono emparejado con una cuenta Yape. */
    private fun pairCapturePhone(): String = runBlocking {
        // Payment is marked before registering, because the pairing test shows registration is
        // refused while the organisation is unpaid. The wallet account is created for the returned
        // device id and refreshed into the cache before the phone mode is set.
        signUp()
        server.markPaid(email)
        val paired = container.deviceRepository.registerDevice("Caja 1", "1.3.4", "15", "fp-1") as RegisterOutcome.Success
        WalletAdminRepository(container.apiClientFactory).createWalletAccount(paired.response.id, "yape", "987 654 321", "Caja")
        container.walletAccountRepository.refresh()
        store.phoneMode = PhoneMode.CAPTURE
        paired.response.id
    }

    /**
     * This drains Robolectric's queue of started services. Each call returns only the starts since
     * the previous call.
     */
    private fun startedIntents(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun startedServices(): List<String> = startedIntents().map { it.component!!.className }

    // ── adónde va el arranque ──────────────────────────────────────────

    @Test
    fun aFreshInstallOpensTheOnboarding() {
        launch()
        // With no session stored, the launcher intent lands on the onboarding screen.
        see(ONBOARDING)
    }

    @Test
    fun aSignedInUserWithoutARoleChoosesThePhoneRole() {
        signUp()
        launch()
        see("¿Qué hará este teléfono?")
    }

    @Test
    fun aPairedCapturePhoneOpensHomeWithTheTabBar() {
        pairCapturePhone()
        launch()
        see(HOME)
        listOf("Inicio", "Historial", "Ajustes").forEach(::see)
    }

    @Test
    fun aSpeakerPhoneOpensTheSpeakerHomeAndStartsTheSpeaker() {
        signUp()
        store.phoneMode = PhoneMode.SPEAKER
        launch()
        see(SPEAKER_HOME)
        // Nothing drained the queue earlier in this test, so this sees every service started since
        // launch.
        assertTrue(SpeakerService::class.java.name in startedServices())
    }

    @Test
    fun anInvitationLinkOpensTheInvitation() {
        signUp()
        runBlocking { InviteRepository(container.apiClientFactory).invite("luis@tienda.pe", "Luis Rojas", "member") }
        // The token comes from the server's record. Logging out next makes the link open without a
        // session.
        val token = server.invitationToken("luis@tienda.pe")!!
        runBlocking { container.authRepository.logout() }
        launch("velveno://invitacion/$token")
        see("luis@tienda.pe")
        see(INVITATION)
    }

    @Test
    fun aResetLinkOpensThePasswordReset() {
        signUp()
        val token = server.requestPasswordReset(email)
        runBlocking { container.authRepository.logout() }
        // An https link to the panel host tests the manifest's https filter, not the custom
        // velveno scheme.
        launch("https://${BuildConfig.PANEL_HOST}/restablecer/$token")
        see(RESET)
    }

    // ── captura en la app arrancada ────────────────────────────────────

    @Test
    fun aYapeNotificationReachesTheServerAndShowsOnHome() {
        pairCapturePhone()
        launch()
        see(HOME)
        // El listener tal como lo registra el manifiesto (el sistema lo enlaza con acceso a notificaciones).
        val registered = app.packageManager
            .queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
            .single().serviceInfo
        // The listener is found by the NotificationListenerService action, not by class, and it
        // must be guarded by the bind permission. single() fails if the manifest declares zero or
        // several.
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, registered.permission)
        @Suppress("UNCHECKED_CAST")
        val listener = Robolectric.buildService(Class.forName(registered.name) as Class<NotificationListenerService>).create().get()
        // The constructor arguments in order are: package and op package, id 7, no tag, uid
        // 10_123, initial pid 0, the notification, the user, no group key, and post time now.
        listener.onNotificationPosted(
            StatusBarNotification(
                YAPE, YAPE, 7, null, 10_123, 0,
                Notification.Builder(app, "wallet").setContentTitle("Confirmación de Pago")
                    .setContentText("MARIA QUISPE te envió un pago por S/ 25.50").build(),
                Process.myUserHandle(), null, System.currentTimeMillis(),
            ),
        )
        // The payer showing on the home screen proves the whole round trip. The server list then
        // confirms the parsed amount and name.
        see("MARIA QUISPE")
        val payment = runBlocking { container.notificationRepository.list().getOrThrow() }.single()
        assertEquals(25.5, payment.amount, 0.001)
        assertEquals("MARIA QUISPE", payment.payer_name)
    }

    // ── primer uso y ajustes ───────────────────────────────────────────

    @Test
    fun aCapturePhoneIsPairedOnlyOnceTheOrganisationPays() {
        signUp()
        launch()
        tap("Cobrar")
        // A name made of a single space is rejected with a validation message before pairing goes
        // through.
        type("Nombre de este teléfono", " ")
        tap("Emparejar y continuar")
        see("Escribe un nombre para este teléfono")
        type("Nombre de este teléfono", "Caja 1")
        tap("Emparejar y continuar")
        // While the organisation is unpaid, pairing stops at the subscription notice and no device
        // token is stored.
        see("activa la suscripción")
        assertEquals(null, container.sessionStore.getDeviceTokenBlocking())

        server.markPaid(email)
        // After payment, back() leaves the subscription notice and the same button now pairs. The
        // phone's mode, its label and the heartbeat schedule are then checked.
        back()
        tap("Emparejar y continuar")
        see("Permisos para cobrar")
        assertEquals(PhoneMode.CAPTURE, store.phoneMode)
        assertEquals("Caja 1", container.sessionStore.getDeviceLabelBlocking())
        assertTrue(scheduled(Constants.WORK_NAME_HEARTBEAT))
    }

    @Test
    fun aSpeakerPhoneIsReadyAndWatched() {
        signUp()
        launch()
        tap("Altavoz")
        see("¡Listo! Este teléfono anunciará los pagos")
        assertEquals(PhoneMode.SPEAKER, store.phoneMode)
        assertTrue(scheduled(Constants.WORK_NAME_SPEAKER_MONITOR))
    }

    @Test
    fun stopCapturingStopsTheListenerAndItsWorkAndReturnsToTheRoleChoice() {
        pairCapturePhone()
        launch()
        // Scheduled here so that there is capture work for the stop action to cancel.
        WorkerScheduler.scheduleAll(app)
        tap("Ajustes")
        // Throws away the starts made so far, so the next call sees only what the stop action
        // starts.
        startedIntents()
        tap("Dejar de cobrar en este teléfono")
        tap("Dejar de cobrar")
        see("¿Qué hará este teléfono?")
        // Stopping is sent as a service start that carries the STOP_LISTENER action.
        val stop = startedIntents().single { it.component?.className == LISTENER }
        assertEquals("pe.velveno.paymentagent.action.STOP_LISTENER", stop.action)
        // Both the periodic heartbeat and the listener monitor must be gone after stopping.
        assertFalse(scheduled(Constants.WORK_NAME_HEARTBEAT) || scheduled(Constants.WORK_NAME_SERVICE_MONITOR))
        assertEquals(null, store.phoneMode)
    }

    @Test
    fun logOutEndsTheSessionAndOpensTheLogin() {
        pairCapturePhone()
        launch()
        tap("Ajustes")
        tap("Cerrar sesión")
        see("¿Cerrar sesión?")
        // The dialog's confirm button has the same text as the settings row and comes later in
        // nodes(), so last{} picks it.
        nodes().last { "Cerrar sesión" in texts(it) && SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        see("Entra a tu negocio")
        assertFalse(store.snapshot.value.hasUserSession)
    }

    @Test
    fun aNewServerAddressIsSavedAndTheNextCallGoesThere() {
        pairCapturePhone()
        val other = VelveNoStubServer().start()
        launch()
        tap("Ajustes")
        see("Modo avanzado")
        val row = nodes().first { "Modo avanzado" in texts(it) }
        // The switch is the first clickable node, at or after the label, among the label's
        // siblings, since the label row itself may not carry OnClick.
        row.parent!!.children.dropWhile { it.id != row.id }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!()
        type("URL del servidor", other.baseUrl)
        tap("Guardar URL")
        see("Guardado")
        assertEquals(other.baseUrl, runBlocking { container.sessionStore.getBaseUrl() })
        // La cuenta existe en el primer servidor, no en el nuevo: allí el alta es nueva.
        assertTrue(signUp() is AuthRepository.SessionOutcome.Success)
        other.shutdown()
    }

    @Test
    fun theAccountEditsTheNameAndTheBusiness() {
        pairCapturePhone()
        launch()
        tap("Ajustes")
        tap(OPEN_ACCOUNT)
        tap("Nombre")
        type("Tu nombre", "Ana María Pérez")
        tap("Guardar")
        see("Ana María Pérez")
        tap("Negocio")
        type("Nombre del negocio", "Bodega Ana e Hijos")
        tap("Guardar")
        see("Bodega Ana e Hijos")
        val profile = store.profile!!
        // Both edits must also reach the stored profile, not only the screen.
        assertEquals("Ana María Pérez" to "Bodega Ana e Hijos", profile.fullName to profile.organizationName)
    }

    @Test
    fun aMemberIsRefusedTheBusinessNameAsTheServerSays() {
        pairCapturePhone()
        launch()
        tap("Ajustes")
        tap(OPEN_ACCOUNT)
        tap("Negocio")
        // Con la edición abierta, la sesión pasa a ser de un miembro: el servidor decide.
        runBlocking {
            InviteRepository(container.apiClientFactory).invite("luis@tienda.pe", "Luis Rojas", "member")
            container.authRepository.acceptInvitation(server.invitationToken("luis@tienda.pe")!!, "clave-luis-1")
        }
        type("Nombre del negocio", "Bodega Luis")
        tap("Guardar")
        see("Solo el propietario o un administrador puede cambiar el nombre del negocio.")
        assertEquals("Bodega Ana", store.profile!!.organizationName)
    }

    // ── navegación ─────────────────────────────────────────────────────

    @Test
    fun theTabBarSwitchesScreensAndBackReturnsFromAPushedScreen() {
        pairCapturePhone()
        val scenario = launch()
        see(HOME)
        tap("Historial")
        see(HISTORY)
        tap("Ajustes")
        see(SETTINGS)
        tap(OPEN_ACCOUNT)
        see(ACCOUNT)
        // System back on a pushed screen returns to the tab it was opened from.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see(SETTINGS)
        tap("Inicio")
        see(HOME)
    }

    @Test
    fun afterTheReadyScreensPrinterButtonTheHomeTabShowsTheHome() {
        signUp()
        launch()
        tap("Altavoz")
        // The printer button on the ready screen leads to settings. The Inicio tab must then open
        // the speaker home, not the capture home.
        tap("Configura una impresora Bluetooth (opcional)")
        see(SETTINGS)
        tap("Inicio")
        see(SPEAKER_HOME)
    }

    @Test
    fun aRangeWithNoPaymentsAfterOneWithRowsShowsTheEmptyState() {
        pairCapturePhone()
        // The only cached wallet account, the one created by pairCapturePhone.
        val yape = runBlocking { container.walletAccountRepository.getCached() }.single().id
        runBlocking {
            container.notificationRepository.ingest(
                NotificationIngestRequest(yape, 10.0, "Ana Hoy", "Pago", "Ana Hoy te envió S/ 10", OffsetDateTime.now().toString()),
            )
        }
        launch()
        tap("Historial")
        see("Ana Hoy")
        // The list already has a row before switching, so this checks that an empty range replaces
        // the rows instead of keeping them.
        tap("Ayer")
        see("No hay pagos en este rango.")
        see("Ver todo el negocio en panel web")
    }

    // ── arranque tras reiniciar ────────────────────────────────────────

    private fun bootCompleted() {
        // Limited to the app's package, so only its own receiver gets the broadcast. idle() then
        // runs the receiver on the main looper.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * True only when exactly one work item has this name and it has not finished. None, several,
     * or a finished one all give false.
     */
    private fun scheduled(name: String): Boolean =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().singleOrNull()?.state?.isFinished == false

    @Test
    fun afterBootACapturePhoneSchedulesItsWorkersAndStartsTheListener() {
        pairCapturePhone()
        bootCompleted()
        assertTrue(scheduled(Constants.WORK_NAME_HEARTBEAT))
        assertTrue(scheduled(Constants.WORK_NAME_SERVICE_MONITOR))
        assertTrue(LISTENER in startedServices())
    }

    @Test
    fun afterBootASpeakerPhoneWatchesItsSpeakerAndTheMonitorRestartsAStoppedOne() {
        signUp()
        store.phoneMode = PhoneMode.SPEAKER
        val starts = mutableListOf<String>()
        // Starts are added up across polls because each startedServices call drains the queue.
        fun startsReach(count: Int) = await { starts += startedServices(); starts.size >= count }
        val monitor = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(Constants.WORK_NAME_SPEAKER_MONITOR).get().single() }

        bootCompleted()
        assertTrue(scheduled(Constants.WORK_NAME_SPEAKER_MONITOR))
        // Two starts, one from the boot receiver and one from the monitor's first run, since the
        // SpeakerService never reaches a running state here.
        startsReach(2) // el receptor y la primera vuelta del monitor: el vocero sigue detenido
        await { monitor().state == WorkInfo.State.ENQUEUED }
        // Marks the period delay as met, so the periodic monitor runs again now instead of after
        // 15 minutes.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(monitor().id)
        startsReach(3)
        // All three starts target SpeakerService, with no other services started.
        assertEquals(List(3) { SpeakerService::class.java.name }, starts)
    }

    /**
     * The screen texts that identify each destination. They are matched by substring in see(), so
     * each must be distinctive enough.
     */
    companion object {
        const val ONBOARDING = "Cobra y entérate al instante"
        const val HOME = "Recaudo · Hoy"
        const val SPEAKER_HOME = "Recaudo de hoy"
        const val HISTORY = "Ayer"
        const val SETTINGS = "Cambiar la función de este teléfono"
        const val OPEN_ACCOUNT = "Mi cuenta"
        const val ACCOUNT = "Propietario"
        const val INVITATION = "Te invitaron a"
        const val RESET = "Nueva contraseña para"
        const val YAPE = "com.bcp.innovacxion.yapeapp"
        const val LISTENER = "pe.velveno.paymentagent.notifications.listener.VelveNoNotificationListenerService"

        /** El almacén de llaves y los singletons del proceso, antes de que cada prueba cree su VelveNoApplication. */
        @BeforeClass
        @JvmStatic
        fun resetProcess() {
            // Runs once before the first test and again after each test. It installs the keystore
            // stub, nulls the private instance fields by reflection so the next Application builds
            // new singletons, and consumes any pending session event.
            AndroidKeyStoreStub.install()
            listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
                it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            }
            UserSessionEvents.consume()
        }
    }
}

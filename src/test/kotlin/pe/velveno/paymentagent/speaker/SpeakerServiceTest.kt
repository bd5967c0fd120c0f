/*
 * Runs SpeakerService under Robolectric against VelveNoStubServer, with the owner signed in and
 * the phone in speaker mode. A second phone of the organisation reports payments over HTTP, and
 * the test checks that the service emits them on PaymentEvents, plays a voice and a tone, and
 * prints a receipt. Other tests cover reconnection after a socket close, stopping on an
 * authorisation close, a single socket when two dials race, the voice staying silent under a live
 * agent's lease, a resent event reacting once, and stopping on a mode change or logout.
 */
package pe.velveno.paymentagent.speaker

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.OffsetDateTime
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.Constants
import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.local.eventClaimDataStore
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.printing.PrinterSettingsStore
import pe.velveno.paymentagent.printing.ReceiptComposer
import pe.velveno.paymentagent.printing.StandInPrinter
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer

/** El vocero tal como lo arranca SpeakerController, con la dueña conectada, contra el doble del servidor. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SpeakerServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = VelveNoStubServer().start()
    private val email = "duena@tienda.pe"
    private lateinit var container: AppContainer
    /**
     * Every controller started is kept here, so tearDown can destroy the ones still alive.
     */
    private val services = mutableListOf<ServiceController<SpeakerService>>()
    /**
     * Filled from a background collector, hence the synchronized list.
     */
    private val payments = Collections.synchronizedList(mutableListOf<PaymentEvents.Payment>())
    private val voices = AtomicInteger()
    private val voicesPlayed get() = voices.get()
    private lateinit var collecting: Job

    private val store get() = container.apiClientFactory.userSessionStore

    @Before
    fun setUp() = runBlocking {
        AndroidKeyStoreStub.install()
        listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
            // Same reflective reset of both singletons as in DataLayerTest, so each test gets its
            // own container and session store.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        UserSessionEvents.consume()
        container = AppContainer.init(app)
        container.sessionStore.setBaseUrl(server.baseUrl)
        container.apiClientFactory.invalidate()
        // The printer, the receipt config and the event claims are wiped, so nothing from an
        // earlier test prints or counts an event as already handled. The empty header lets
        // ticketHeader show when the organisation name arrives.
        PrinterSettingsStore(app).clear()
        ReceiptComposer(app).storeTicketConfig("", null, 80)
        app.eventClaimDataStore.edit { it.clear() }
        // El audio del anuncio "dura" 200 ms del reloj de Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        // Every MediaPlayer the service creates counts as one voice played.
        ShadowMediaPlayer.setCreateListener { _, _ -> voices.incrementAndGet() }
        ShadowToneGenerator.reset()
        // Started undispatched, so the collector is already subscribed before setUp moves on and
        // any payment emitted later in the test is caught.
        collecting = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.UNDISPATCHED) {
            PaymentEvents.events.collect { payments += it }
        }
        container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1")
        store.setPhoneMode(PhoneMode.SPEAKER)
        // Ending with Unit makes setUp return Unit, compiled as void, which JUnit requires of a
        // @Before method.
        Unit
    }

    @After
    fun tearDown() {
        collecting.cancel()
        // Each destroy is wrapped, so one that throws does not skip the rest or the server
        // shutdown.
        services.forEach { runCatching { it.destroy() } }
        server.shutdown()
    }

    /**
     * Returns only once the stub server holds one socket for this owner, so each test begins with
     * the speaker connected.
     */
    private fun startSpeaker(): SpeakerService =
        Robolectric.buildService(SpeakerService::class.java, Intent(Constants.ACTION_START_SPEAKER))
            .also { services += it }.create().startCommand(0, 0).get()
            .also { waitUntil("conectado") { server.socketCount(email) == 1 } }

    /** Espera [done] dejando correr el looper principal (ahí termina el audio del anuncio). */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // Gives up after 15 s of wall time. Each round advances Robolectric's main looper by 50 ms
        // and sleeps 50 ms, so background threads can progress too.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no llegó: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /**
     * Calls the server directly with a plain OkHttpClient, outside the app's own clients, and
     * parses the reply as a JSON object; a reply without a body throws.
     */
    private fun post(path: String, token: String?, body: String): JsonObject {
        val request = Request.Builder().url(server.baseUrl + path).header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }

    /**
     * Returns the string content of the key; a missing key throws.
     */
    private fun JsonObject.s(key: String) = getValue(key).jsonPrimitive.content

    /** Otro teléfono de la organización, con su cuenta Yape: reporta pagos como lo hace la captura. */
    private fun captureInTheOrganisation(): (Double, String) -> Unit {
        // The organisation is paid first, since pairing needs it. The owner's access token then
        // registers a second phone and a wallet account on it.
        server.markPaid(email)
        val jwt = store.getAccessTokenBlocking()
        val phone = post("devices/register", jwt, """{"device_name":"Caja 2"}""")
        val account = post("devices/${phone.s("id")}/wallet-accounts", jwt, """{"wallet_provider_code":"yape"}""")
        // Each call reports one payment with the second phone's device token, stamped with the
        // current time.
        return { amount, payer ->
            post("notifications", phone.s("device_token"), """{"device_wallet_account_id":"${account.s("id")}",
                "amount":$amount,"payer_name":"$payer","captured_at":"${OffsetDateTime.now()}"}""")
        }
    }

    /**
     * Composes a receipt for a placeholder payment only to read the ticket header currently
     * stored.
     */
    private fun ticketHeader() = runBlocking {
        ReceiptComposer(app).compose(NotificationRead(0, "", "", "", 1.0, "", "", "", "2025-03-01T15:04:01", "",
            "unmatched", null, null, "")).header
    }

    @Test
    fun anotherPhonesPaymentIsAnnouncedWithTheVoiceAndPrinted() = runBlocking {
        val pay = captureInTheOrganisation()
        val printer = StandInPrinter(app).also { it.save(PrinterSettingsStore(app)) }
        val service = startSpeaker()
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals(Constants.CHANNEL_ID_SPEAKER, foreground.channelId)
        assertEquals("Anunciando los pagos de Bodega Ana", foreground.extras.getString(Notification.EXTRA_TEXT))
        // The header starts empty from setUp and becomes the organisation name once the service
        // has connected.
        waitUntil("el recibo toma el encabezado de la organización al conectar") { ticketHeader() == "Bodega Ana" }

        pay(25.5, "MARIA QUISPE")
        waitUntil("la voz") { voicesPlayed == 1 }
        // The payment arrives as event 1 carrying the wallet's display name.
        assertEquals(listOf(PaymentEvents.Payment(1, 25.5, "MARIA QUISPE", "Yape")), payments.toList())
        // One payment gives exactly one tone alongside its one voice.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        val text = printer.text()
        for (seen in listOf("BODEGA ANA", "S/ 25.50", "MARIA QUISPE", "#1\n")) assertTrue(seen, text.contains(seen))
    }

    @Test
    fun aClosedSocketReconnectsAfterTheBackoffAndAnAuthorisationCloseStopsTheService() {
        val pay = captureInTheOrganisation()
        val service = startSpeaker()
        val closedAt = System.currentTimeMillis()
        // Close code 1001 sends the service into Reconnecting, and it then connects again by
        // itself.
        server.closeSockets(1001)
        waitUntil("reconectando") { SpeakerState.status.value is SpeakerState.Status.Reconnecting }
        waitUntil("reconectado") { server.socketCount(email) == 1 && SpeakerState.status.value is SpeakerState.Status.Active }
        assertTrue(System.currentTimeMillis() - closedAt >= 800) // ReconnectPolicy: 1 s ± 20 % al primer intento
        pay(12.0, "JUAN PEREZ")
        waitUntil("el pago tras reconectar") { payments.size == 1 && voicesPlayed == 1 }

        // With the next refresh refused, a 1008 close ends the session as expired, stops the
        // service with Unauthorized status and leaves no socket open.
        server.failNextRefresh(401)
        server.closeSockets(1008)
        waitUntil("el vocero se detiene") {
            shadowOf(service).isStoppedBySelf && SpeakerState.status.value == SpeakerState.Status.Unauthorized
        }
        assertFalse(store.snapshot.value.hasUserSession)
        assertEquals("expired", store.snapshot.value.sessionEndedReason)
        assertEquals(0, server.socketCount(email))
    }

    @Test
    fun twoDialsPendingAtOnceLeaveASingleSocketOpen() {
        val api = container.apiClientFactory
        // Stays null through the first connection, so the initial dial is not held. Each token
        // fetch counts the latch down and then waits up to 5 s for the other fetch.
        val gate = AtomicReference<CountDownLatch?>()
        // Como lo arma SpeakerService; con la compuerta puesta, cada dial espera al otro antes de abrir.
        val socket = OrgEventsSocket(
            api.webSocketClient(),
            { api.webSocketUrl() },
            { gate.get()?.run { countDown(); await(5, TimeUnit.SECONDS) }; store.getTokensBlocking() },
            api.userTokenRefresher,
            CoroutineScope(Dispatchers.Default),
        )
        socket.start()
        waitUntil("conectado") { server.socketCount(email) == 1 }
        // A count of 2 means both dials reach the token step together before either can open its
        // socket.
        gate.set(CountDownLatch(2))
        server.closeSockets(1001)
        waitUntil("reconectando") { socket.state.value is OrgEventsSocket.State.Reconnecting }
        // Two immediate reconnects while the socket is Reconnecting start the two racing dials.
        socket.reconnectNow()
        socket.reconnectNow()
        waitUntil("reconectado") { socket.state.value is OrgEventsSocket.State.Connected }
        // Gives a duplicate dial time to open before sockets are counted; exactly one must remain.
        Thread.sleep(1_000)
        waitUntil("un solo socket") { server.socketCount(email) == 1 }
        socket.stop()
    }

    @Test
    fun aLiveWindowsAgentLeavesTheChimeAndTheReceiptAndAnEventReactsOnce() = runBlocking {
        val pay = captureInTheOrganisation()
        val agent = server.pairWindowsAgent(email)
        // An online heartbeat makes the paired agent live, which reaches the service as a lease
        // that suppresses the voice.
        post("heartbeat", agent, """{"connection_status":"online"}""")
        val printer = StandInPrinter(app).also { it.save(PrinterSettingsStore(app)) }
        startSpeaker()
        waitUntil("el lease del Agente") { SpeakerState.lease.value?.voiceSuppressed == true }
        assertEquals("PC Caja", SpeakerState.lease.value?.agentLabel)

        pay(8.0, "ROSA DIAZ")
        // The receipt still prints under the lease.
        assertTrue(printer.text().contains("ROSA DIAZ"))
        PrinterSettingsStore(app).setEnabled(false)
        // The resent event must not react again: after the next payment exactly two payments and
        // two tones are seen, and no voice at all.
        server.resendLastEvent()
        pay(9.0, "LUIS SOTO")
        waitUntil("el pago siguiente") { payments.size == 2 && ShadowToneGenerator.getPlayedTones().size == 2 }
        assertEquals(listOf("ROSA DIAZ", "LUIS SOTO"), payments.map { it.payerName })
        assertEquals(0, voicesPlayed)
    }

    @Test
    fun leavingSpeakerModeOrLoggingOutStopsTheService() = runBlocking {
        val first = startSpeaker()
        store.setPhoneMode(PhoneMode.CAPTURE)
        // Switching to capture mode makes the running service stop itself.
        waitUntil("se detiene al dejar el modo vocero") { shadowOf(first).isStoppedBySelf }
        // Removed from the list before it is destroyed, so tearDown does not destroy it a second
        // time.
        services.removeAt(0).destroy()
        waitUntil("socket cerrado") { server.socketCount(email) == 0 }

        store.setPhoneMode(PhoneMode.SPEAKER)
        val second = startSpeaker()
        assertFalse(shadowOf(second).isStoppedBySelf)
        // Logging out stops a freshly started service as well.
        container.authRepository.logout()
        waitUntil("se detiene al cerrar sesión") { shadowOf(second).isStoppedBySelf }
    }
}

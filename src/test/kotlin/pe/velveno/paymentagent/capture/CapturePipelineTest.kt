/*
 * Drives the capture path without the launcher. setUp resets the singletons, builds an
 * AppContainer on the base Application, points it at a VelveNoStubServer, and pairs a device that
 * has a wallet account. Each test hands StatusBarNotifications directly to a listener instance and
 * waits in awaitIngests for the NotificationIngestWorker jobs to finish. It then checks the
 * payments stored on the server together with the reactions recorded locally: PaymentEvents
 * gathered in events, tones from ShadowToneGenerator, audio bytes gathered in voices, and the
 * printer's text.
 */
package pe.velveno.paymentagent.capture

import android.app.Application
import android.app.Notification
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.time.Duration
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.local.eventClaimDataStore
import pe.velveno.paymentagent.data.repository.DeviceRepository.RegisterOutcome
import pe.velveno.paymentagent.data.repository.WalletAdminRepository
import pe.velveno.paymentagent.notifications.listener.VelveNoNotificationListenerService
import pe.velveno.paymentagent.printing.PrinterSettingsStore
import pe.velveno.paymentagent.printing.StandInPrinter
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer
import pe.velveno.paymentagent.workers.HeartbeatWorker
import pe.velveno.paymentagent.workers.NotificationIngestWorker

/**
 * La captura en un teléfono de captura, tal como la arma la app: notificación de la billetera →
 * listener → trabajo de envío (WorkManager) → servidor (doble) → reacción (evento, timbre, voz, recibo).
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class CapturePipelineTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = VelveNoStubServer().start()
    private lateinit var container: AppContainer
    private val email = "duena@tienda.pe"
    private lateinit var deviceId: String

    /**
     * Synchronized lists, because the collector coroutine and the media player provider add to
     * them from other threads while the test thread reads them.
     */
    private val events = Collections.synchronizedList(mutableListOf<PaymentEvents.Payment>())
    private val voices = Collections.synchronizedList(mutableListOf<ByteArray>())
    /**
     * Collection runs on Dispatchers.Default, so events arrive regardless of the paused main
     * looper. tearDown cancels the scope.
     */
    private val collector = CoroutineScope(Dispatchers.Default)
    private val listener = Robolectric.buildService(VelveNoNotificationListenerService::class.java).create().get()

    @Before
    fun setUp() = runBlocking {
        AndroidKeyStoreStub.install()
        // Nulls the private singleton instances, so AppContainer.init below builds new ones for
        // this test.
        listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        UserSessionEvents.consume()
        // Cleared so that nothing stored by an earlier test carries over into this test's
        // duplicate checks.
        context.eventClaimDataStore.edit { it.clear() }
        container = AppContainer.init(context)
        // The base URL is set before invalidate(), so the rebuilt clients use this test's server.
        container.sessionStore.setBaseUrl(server.baseUrl)
        container.apiClientFactory.invalidate()
        // A synchronous executor, so each ingest job runs as soon as the listener enqueues it.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // El audio de cada anuncio: lo que el reproductor recibe, leído del archivo que le dan.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            voices += File(ReflectionHelpers.getField<String>(source, "dataSource")).readBytes()
            ShadowMediaPlayer.MediaInfo(200, 0)
        }
        // UNDISPATCHED starts collecting right away, up to the first suspension, so no event
        // emitted once setUp returns is missed.
        collector.launch(start = CoroutineStart.UNDISPATCHED) { PaymentEvents.events.collect { events += it } }
        pairWithYape()
    }

    @After
    fun tearDown() {
        collector.cancel()
        WorkManagerTestInitHelper.closeWorkDatabase()
        server.shutdown()
    }

    /** Teléfono de captura emparejado (organización pagada por el test) con una cuenta Yape. */
    private suspend fun pairWithYape() {
        container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1")
        server.markPaid(email)
        // Registration succeeds only because payment was marked on the line before. The cast fails
        // the test otherwise.
        val paired = container.deviceRepository.registerDevice("Caja 1", "1.3.4", "15", "fp-1") as RegisterOutcome.Success
        deviceId = paired.response.id
        WalletAdminRepository(container.apiClientFactory).createWalletAccount(deviceId, "yape", "987 654 321", "Caja")
        // getOrThrow makes setUp fail if the wallet account cannot be loaded into the cache.
        container.walletAccountRepository.refresh().getOrThrow()
    }

    /**
     * The default post time is fixed, so two calls with the same text and package build matching
     * notifications.
     */
    private fun notification(text: String, pkg: String = YAPE, postTime: Long = 1_740_000_000_000) =
        StatusBarNotification(
            pkg, pkg, 7, null, 10_123, 0,
            Notification.Builder(context, "wallet").setContentTitle("Confirmación de Pago").setContentText(text).build(),
            Process.myUserHandle(), null, postTime,
        )

    /** Espera a que terminen [count] trabajos de envío, dejando correr el looper (fin del audio). */
    private fun awaitIngests(count: Int): List<WorkInfo> {
        // The deadline is real time, since workers and network calls run on other threads.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            val infos = WorkManager.getInstance(context).getWorkInfosByTag(NotificationIngestWorker::class.java.name).get()
            // Returns once at least count jobs tagged with the worker's class name exist and every
            // one has finished. FAILED counts as finished.
            if (infos.size >= count && infos.all { it.state.isFinished }) return infos
            check(System.currentTimeMillis() < deadline) { "ingest work did not finish: $infos" }
            // Idling the main looper lets the media player reach its end, so the announcement
            // completes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun serverPayments() = runBlocking { container.notificationRepository.list().getOrThrow() }

    @Test
    fun aYapePaymentIsReportedAnnouncedAndPrinted() = runBlocking {
        // The printer is saved into the printer settings before the notification arrives, so the
        // payment's receipt has somewhere to go.
        val printer = StandInPrinter(context).also { it.save(PrinterSettingsStore(context)) }

        listener.onNotificationPosted(notification("MARIA QUISPE te envió un pago por S/ 25.50"))

        assertEquals(WorkInfo.State.SUCCEEDED, awaitIngests(1).single().state)
        val payment = serverPayments().single()
        assertEquals(25.5, payment.amount, 0.001)
        assertEquals("MARIA QUISPE", payment.payer_name)
        assertEquals("MARIA QUISPE te envió un pago por S/ 25.50", payment.raw_text)
        // Exactly one event, carrying the server's payment id, the parsed amount and payer, and
        // the wallet label.
        assertEquals(listOf(PaymentEvents.Payment(payment.id, 25.5, "MARIA QUISPE", "Yape")), events.toList())
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        // The captured voice audio begins with a RIFF header, the WAV container format.
        assertEquals("RIFF", String(voices.single().copyOf(4)))
        assertTrue(printer.text().contains("MARIA QUISPE"))
        assertTrue(printer.text().contains("S/ 25.50"))
    }

    @Test
    fun theSameNotificationTwiceIsOnePaymentAndOneReaction() {
        // The very same StatusBarNotification object is posted twice.
        val posted = notification("LUIS ROJAS te envió un pago por S/ 10")
        listener.onNotificationPosted(posted)
        listener.onNotificationPosted(posted)

        assertTrue(awaitIngests(1).all { it.state == WorkInfo.State.SUCCEEDED })
        assertEquals(1, serverPayments().size)
        // One payment event, one tone and one voice clip, so the second post caused no second
        // reaction.
        assertEquals(1, events.size)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertEquals(1, voices.size)
    }

    @Test
    fun anAppWithoutParserOrAWalletWithoutAccountHereEnqueuesNothing() {
        // The first three posts are dropped before any work is enqueued: an unknown package, a
        // wallet package with no account on this device, and a YAPE text that is not an incoming
        // payment. Only the fourth becomes a job.
        listener.onNotificationPosted(notification("Tu pedido llegó", pkg = "com.tienda.delivery"))
        listener.onNotificationPosted(notification("ANA te plineó S/ 5", pkg = "pe.com.interbank.mobilebanking"))
        listener.onNotificationPosted(notification("Yapeaste S/ 3 a JUAN")) // Yape, pero no es un cobro
        listener.onNotificationPosted(notification("ROSA te envió un pago por S/ 7", postTime = 1_740_000_100_000))

        assertEquals(1, awaitIngests(1).size)
        // Only the seven-sol payment from the fourth post reaches the server.
        assertEquals(listOf(7.0), serverPayments().map { it.amount })
    }

    @Test
    fun voiceOffForTheOrganisationLeavesTheChimeOnly() {
        // Voice is turned off for the organisation on the server side. The event and the chime
        // must still occur.
        server.setVoiceEnabled(email, false)

        listener.onNotificationPosted(notification("MARIA QUISPE te envió un pago por S/ 25.50"))

        assertEquals(WorkInfo.State.SUCCEEDED, awaitIngests(1).single().state)
        assertEquals(1, events.size)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertTrue(voices.isEmpty())
    }

    @Test
    fun aRevokedPhoneFailsItsIngestAndItsHeartbeatAndIsMarkedRevoked() = runBlocking {
        listener.onListenerConnected()
        // Waits in real time until the listener's connected flag reaches the session store,
        // because the heartbeat reports that flag.
        while (container.sessionStore.getListenerConnected() != true) Thread.sleep(10)
        // A Wi-Fi network with internet access and a battery at 64 are set up; the sent heartbeat
        // must carry these values.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(context.getSystemService(BatteryManager::class.java)!!)
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        val heartbeat = TestListenableWorkerBuilder<HeartbeatWorker>(context).build()

        assertEquals(ListenableWorker.Result.success(), heartbeat.doWork())
        // Fields the server received, compared by their JSON primitive content as strings.
        val sent = server.lastHeartbeat(deviceId)!!
        assertEquals("64", sent["battery_level"]!!.jsonPrimitive.content)
        assertEquals("wifi", sent["network_type"]!!.jsonPrimitive.content)
        assertEquals("online", sent["connection_status"]!!.jsonPrimitive.content)
        assertEquals("true", sent["listener_connected"]!!.jsonPrimitive.content)
        assertFalse(container.sessionStore.isDeviceRevoked())

        // After revocation the ingest job fails, the session store marks the device revoked, and
        // no payment event is emitted.
        server.revokeDevice(deviceId)
        listener.onNotificationPosted(notification("MARIA QUISPE te envió un pago por S/ 25.50"))
        assertEquals(WorkInfo.State.FAILED, awaitIngests(1).single().state)
        assertTrue(container.sessionStore.isDeviceRevoked())
        assertTrue(events.isEmpty())

        // The flag is cleared by hand so the heartbeat's own handling of the rejection can be
        // seen: it returns retry and sets the flag again.
        container.sessionStore.setDeviceRevoked(false)
        assertEquals(ListenableWorker.Result.retry(), TestListenableWorkerBuilder<HeartbeatWorker>(context).build().doWork())
        assertTrue(container.sessionStore.isDeviceRevoked())
    }

    private companion object {
        const val YAPE = "com.bcp.innovacxion.yapeapp"
    }
}

/*
 * Runs the speaker-phone screens with their real view models and AppContainer against
 * VelveNoStubServer. Setup clears process singletons, a static device cache and session events. It
 * stops the speaker, captures the audio handed to the media player and gives the active network
 * internet capability. It then signs up and pays for an owner. capturePhone pairs a capture phone,
 * creates its wallet account and reports payments. The tests check home totals and voice state,
 * history filters by day, wallet and phone, late replies that must not mix into a newer filter,
 * and the speaker test's chime and voice.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import android.app.Application
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.dto.NotificationIngestRequest
import pe.velveno.paymentagent.data.repository.DeviceRepository.RegisterOutcome
import pe.velveno.paymentagent.data.repository.NotificationRepository.IngestOutcome
import pe.velveno.paymentagent.data.repository.OrgFeedRepository
import pe.velveno.paymentagent.data.repository.WalletAdminRepository
import pe.velveno.paymentagent.speaker.SpeakerState
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer
import pe.velveno.paymentagent.ui.screens.lateAnswer
import pe.velveno.paymentagent.ui.theme.VelveNoTheme
import pe.velveno.paymentagent.util.formatDayHeader

/**
 * Pantallas del teléfono altavoz con sus ViewModels reales y AppContainer, contra el doble del
 * servidor: una dueña con sesión, en modo altavoz, y los pagos que reportan dos teléfonos de captura.
 */
@Config(application = Application::class, qualifiers = "w411dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class SpeakerScreensTest {
    /**
     * Not annotated as a rule itself. It is wrapped by the chain below so the activity
     * registration runs before it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app: Application = ApplicationProvider.getApplicationContext()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val server = VelveNoStubServer().start()
    private lateinit var container: AppContainer
    private val email = "duena@tienda.pe"
    /**
     * Filled by the media info provider and read by the waiting test, so access goes through a
     * synchronized list.
     */
    private val voices = Collections.synchronizedList(mutableListOf<ByteArray>())

    @Before
    fun setUp() = runBlocking {
        AndroidKeyStoreStub.install()
        // Singletons de proceso: cada prueba arranca con su propia app.
        listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // A static cache in OrgFeedRepository, nulled for the same reason as the singletons so one
        // test's device list cannot reach the next.
        OrgFeedRepository::class.java.getDeclaredField("devicesCache").apply { isAccessible = true }.set(null, null)
        UserSessionEvents.consume()
        // Reset because the home test sets the status to Active.
        SpeakerState.setStatus(SpeakerState.Status.Stopped(byUser = false))
        container = AppContainer.init(ApplicationProvider.getApplicationContext())
        container.sessionStore.setBaseUrl(server.baseUrl)
        container.apiClientFactory.invalidate()
        // El audio de cada anuncio: lo que el reproductor recibe, leído del archivo que le dan.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            voices += File(ReflectionHelpers.getField<String>(source, "dataSource")).readBytes()
            // Each announcement is reported with a 200 ms duration and no preparation delay.
            ShadowMediaPlayer.MediaInfo(200, 0)
        }
        // Teléfono con internet (Robolectric no da capacidades a la red activa).
        val cm = ApplicationProvider.getApplicationContext<Application>().getSystemService(ConnectivityManager::class.java)!!
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attaches the internet capability to whatever network the manager reports as active.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        // Signing up comes after the network setup and before marking the account paid, which
        // requires the account to exist.
        container.authRepository.signUp(email, "clave-segura-1", "Ana Pérez", "Bodega Ana", "fp-1")
        server.markPaid(email)
    }

    @After
    fun tearDown() = server.shutdown()

    /** Empareja un teléfono de captura con una cuenta de [wallet] y reporta sus pagos. */
    private fun capturePhone(label: String, wallet: String, vararg payments: Triple<String, Double, ZonedDateTime>) =
        runBlocking {
            // The cast is the assertion: any outcome other than Success throws here.
            val paired = container.deviceRepository.registerDevice(label, "1.3.4", "15", "fp-$label") as RegisterOutcome.Success
            // The number is built from the label length, so "Caja 1" and "Caja 2" both give "967
            // 654 321". They do not clash because they use different wallets.
            val account = (
                WalletAdminRepository(container.apiClientFactory)
                    .createWalletAccount(paired.response.id, wallet, "9${label.length}7 654 321", label)
                    as WalletAdminRepository.CreateOutcome.Created
                ).account
            // Each payment is reported with a message such as "Luis Rojas te envió un pago por S/
            // 25.5" and an ISO offset timestamp taken from its ZonedDateTime.
            payments.forEach { (payer, amount, at) ->
                val request = NotificationIngestRequest(
                    account.id, amount, payer, wallet, "$payer te envió un pago por S/ $amount", at.toOffsetDateTime().toString(),
                )
                container.notificationRepository.ingest(request) as IngestOutcome.Success
            }
            // The paired device's id is the helper's result.
            paired.response.id
        }

    /** Los pagos de hoy de dos teléfonos; el teléfono queda en modo altavoz. */
    private fun twoCapturePhonesAndSpeakerMode() {
        // Luis Rojas and Marta Díaz pay today and Rosa Quispe pays yesterday. Today's total is
        // therefore 25.50 + 14.50 = 40.00 over 2 payments.
        val now = ZonedDateTime.now()
        capturePhone("Caja 1", "yape", Triple("Luis Rojas", 25.5, now), Triple("Rosa Quispe", 30.0, now.minusDays(1)))
        capturePhone("Caja 2", "plin", Triple("Marta Díaz", 14.5, now))
        // Speaker mode is set only after both capture phones are paired and have reported.
        container.apiClientFactory.userSessionStore.setPhoneMode(PhoneMode.SPEAKER)
    }

    /**
     * Waits up to 15 seconds until the text's presence matches `present`, so passing false waits
     * for the text to disappear.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun speakerHomeShowsTheOrganisationsTotalsLatestPaymentsAndVoiceState() {
        twoCapturePhonesAndSpeakerMode()
        server.setVoiceEnabled(email, false)
        SpeakerState.setStatus(SpeakerState.Status.Active(System.currentTimeMillis()))

        compose.setContent { VelveNoTheme { SpeakerHomeScreen(SpeakerHomeViewModel(), null, PaddingValues(), {}) } }

        waitForText("Luis Rojas")
        compose.onNodeWithText("Bodega Ana").assertExists()
        // Rosa Quispe's yesterday payment is left out of the totals, giving 40.00 rather than
        // 70.00.
        compose.onNodeWithText("S/ 40.00").assertExists()
        compose.onNodeWithText("2 pagos").assertExists()
        compose.onNodeWithText("S/ 25.50 · 1").assertExists()
        compose.onNodeWithText("S/ 14.50 · 1").assertExists()
        compose.onNodeWithText("Marta Díaz").assertExists()
        compose.onNodeWithText("Caja 2").assertExists()
        compose.onAllNodesWithText("Rosa Quispe").assertCountEquals(1) // los últimos pagos no se filtran por día
        compose.onNodeWithText("Altavoz activo").assertExists()
        compose.onNodeWithText("Voz desactivada por la organización", substring = true).assertExists()
    }

    @Test
    fun orgHistoryListsAllPhonesByDayAndItsFiltersNarrowWhatTheServerReturns() {
        twoCapturePhonesAndSpeakerMode()
        compose.setContent { VelveNoTheme { OrgHistoryScreen(OrgHistoryViewModel(), null, PaddingValues()) } }

        waitForText("Luis Rojas")
        waitForText("Ver todo el negocio en panel web") // el panel que nombra el servidor
        compose.onNodeWithText("Marta Díaz").assertExists()
        compose.onNodeWithText(formatDayHeader(LocalDate.now().toString())).assertExists()
        // The default range is today, so yesterday's payment is absent.
        compose.onAllNodesWithText("Rosa Quispe").assertCountEquals(0)

        compose.onNodeWithText("Ayer").performClick()
        waitForText("Luis Rojas", present = false)
        compose.onNodeWithText("Rosa Quispe").assertExists()

        compose.onNodeWithText("7 días").performClick()
        waitForText("Luis Rojas")
        compose.onNodeWithText("Rosa Quispe").assertExists()

        // The wallet chips appear only after the providers load.
        waitForText("Plin")
        compose.onNodeWithText("Plin").performClick()
        waitForText("Luis Rojas", present = false)
        compose.onNodeWithText("Marta Díaz").assertExists()
        waitForText("Plin · S/ 14.50 · 1 pagos")

        compose.onNodeWithText("Todas").performClick()
        waitForText("Luis Rojas")
        compose.onNodeWithText("Todos").performClick()
        compose.onNode(hasText("Caja 2") and hasAnyAncestor(isPopup())).performClick()
        waitForText("Luis Rojas", present = false)
        compose.onNodeWithText("Marta Díaz").assertExists()
        compose.onAllNodesWithText("Rosa Quispe").assertCountEquals(0)
    }

    @Test
    fun aFilterChangedWhileEarlierLoadsAreUnderwayShowsOnlyItsOwnRows() {
        val now = ZonedDateTime.now()
        // 51 payments two days ago at noon, each one second apart so no two timestamps match.
        // Along with Rosa they push the 7-day yape list to the point where a request with skip=50
        // is made.
        val older = Array(51) { Triple("Cliente $it", 1.0, now.minusDays(2).withHour(12).plusSeconds(it.toLong())) }
        capturePhone("Caja 1", "yape", Triple("Rosa Quispe", 30.0, now.minusDays(1)), *older)
        capturePhone("Caja 2", "plin", Triple("Marta Díaz", 14.5, now))
        container.apiClientFactory.userSessionStore.setPhoneMode(PhoneMode.SPEAKER)
        val vm = OrgHistoryViewModel()
        compose.setContent { VelveNoTheme { OrgHistoryScreen(vm, null, PaddingValues()) } }
        waitForText("Marta Díaz")
        waitForText("Yape")

        // Plin responde tarde, ya elegida Yape: su respuesta no reemplaza la de Yape.
        val plinAnswered = server.delayNext("wallet_provider_code=plin", 1_000)
        compose.onNodeWithText("Plin").performClick()
        compose.onNodeWithText("Yape").performClick()
        waitForText("Marta Díaz", present = false)
        compose.lateAnswer(plinAnswered)
        compose.onAllNodesWithText("Marta Díaz").assertCountEquals(0)

        // La página siguiente de "7 días" llega tras cambiar a "Ayer": no se suma a sus filas.
        val nextPageAnswered = server.delayNext("skip=50", 1_000)
        compose.onNodeWithText("7 días").performClick()
        waitForText("Rosa Quispe")
        // The scrollable list is found by its scroll-to-index action and vertical range. Scrolling
        // to "Abrir panel web" brings on the next-page load that the following wait confirms.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText("Abrir panel web"))
        // waitForIdle inside the condition lets composition and the main looper move forward
        // between checks.
        compose.waitUntil(15_000) { compose.waitForIdle(); vm.uiState.value.isLoadingMore }
        compose.onNodeWithText("Ayer").performClick()
        compose.lateAnswer(nextPageAnswered)
        compose.waitUntil(15_000) { compose.waitForIdle(); !vm.uiState.value.isRefreshing }
        // Only yesterday's row may remain. None of the "Cliente" rows from the late 7-day page may
        // be appended.
        assertEquals(listOf("Rosa Quispe"), vm.uiState.value.notifications.map { it.payer_name })
    }

    /** Deja pasar el timbre (300 ms) en el reloj de la composición y en el del looper. */
    private fun chimeEnds() {
        // The composition clock and the looper are separate, so both are advanced by a full
        // second, past the chime.
        compose.mainClock.advanceTimeBy(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun theSpeakerTestPlaysTheServersVoiceAndOnlyTheChimeWhenTheVoiceIsOff() {
        // No payments are set up, because this test needs only speaker mode.
        container.apiClientFactory.userSessionStore.setPhoneMode(PhoneMode.SPEAKER)
        val snackbar = SnackbarHostState()
        compose.setContent { VelveNoTheme { SpeakerHomeScreen(SpeakerHomeViewModel(), snackbar, PaddingValues(), {}) } }
        waitForText("Probar el altavoz")

        compose.onNodeWithText("Probar el altavoz").performClick()
        chimeEnds()
        compose.waitUntil(15_000) { voices.size == 1 }
        // The captured file starts with the RIFF header of a WAV container.
        assertEquals("RIFF", String(voices.single().copyOf(4)))
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        // A successful voice test shows no snackbar.
        assertNull(snackbar.currentSnackbarData)

        server.setVoiceEnabled(email, false)
        compose.onNodeWithText("Probar el altavoz").performClick()
        chimeEnds()
        compose.waitUntil(15_000) { snackbar.currentSnackbarData != null }
        assertEquals(
            "Sonó el timbre. La voz está desactivada en tu organización; la activa el propietario desde el panel.",
            snackbar.currentSnackbarData?.visuals?.message,
        )
        // With the voice off, the second test adds a chime but no new voice clip, and the snackbar
        // explains why.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
        assertEquals(1, voices.size)
    }
}

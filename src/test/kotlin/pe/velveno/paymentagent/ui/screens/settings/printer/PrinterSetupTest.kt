/*
 * Walks PrinterSetupViewModel through every wizard step against a StandInPrinter and checks what
 * PrinterSettingsStore ends up holding. Setup resets the process singletons and points a new
 * AppContainer at VelveNoStubServer. The test finds the single candidate printer and picks the 58
 * width, which lands on TEST. Printing the test ticket moves to ACCENTS, and the printed text is
 * checked. The accent, cut and tear answers lead to DONE, and finish saves the binding, the
 * profile and the enabled flag.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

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
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.printing.PrinterBinding
import pe.velveno.paymentagent.printing.PrinterDirectory
import pe.velveno.paymentagent.printing.PrinterProfile
import pe.velveno.paymentagent.printing.PrinterSettingsStore
import pe.velveno.paymentagent.printing.StandInPrinter
import pe.velveno.paymentagent.stubs.AndroidKeyStoreStub
import pe.velveno.paymentagent.stubs.VelveNoStubServer
import pe.velveno.paymentagent.ui.screens.settings.printer.PrinterSetupViewModel.Step

/** El asistente de impresora con su view model, hasta la impresora de suplente y lo guardado. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class PrinterSetupTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val server = VelveNoStubServer().start()

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        listOf(AppContainer::class.java, UserSessionStore::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        val container = AppContainer.init(context)
        runBlocking { container.sessionStore.setBaseUrl(server.baseUrl) }
        container.apiClientFactory.invalidate()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Same polling loop as in the other screen tests, but with a 15-second limit because the test
     * print takes longer.
     */
    private fun awaitUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun theWizardPrintsTheTestTicketAndSavesTheAnswers() = runBlocking {
        val store = PrinterSettingsStore(context)
        // Clearing the store first means the later assertions can only see what this wizard run
        // saved.
        store.clear()
        // Created before refreshCandidates so that it is the single candidate found, and its
        // address is the one the binding must carry.
        val printer = StandInPrinter(context)
        val model = PrinterSetupViewModel()
        val ui = model.uiState

        model.refreshCandidates(context)
        assertEquals(listOf(PrinterDirectory.Candidate(printer.address, "PT-210")), ui.value.candidates)
        model.selectPrinter(ui.value.candidates.single())
        // Choosing the width moves the wizard straight to TEST with no further answer needed.
        model.selectWidth(58)
        assertEquals(Step.TEST, ui.value.step)
        model.printTest(context)
        // printTest finishes in the background, so the test waits for the step to become ACCENTS
        // before reading the printed text.
        awaitUntil { ui.value.step == Step.ACCENTS }
        val text = printer.text()
        // Checks a rule of 32 "=" characters followed by a newline plus three fixed words. The
        // searched string doubles as the failure message, so a failure names the missing piece.
        for (seen in listOf("=".repeat(32) + "\n", "KIOSKO", "TICKET DE PRUEBA", "PT-210")) assertTrue(seen, text.contains(seen))

        model.answerAccents(true, context)
        model.answerCut(false)
        // answerAccents and answerCut update the step synchronously, since it is asserted right
        // after them with no waiting.
        assertEquals(Step.TEAR, ui.value.step)
        model.answerTear(PrinterSetupViewModel.TearOutcome.CLEAN, context)
        assertEquals(Step.DONE, ui.value.step)
        var saved = false
        // Saving happens in the background, and the callback flags when it is done.
        model.finish(context) { saved = true }
        awaitUntil { saved }

        assertEquals(PrinterBinding(PrinterBinding.Transport.BLUETOOTH_SPP, printer.address, "PT-210", 58), store.getBinding())
        // The given answers must yield the default profile with only feedBeforeCut changed, to 5.
        assertEquals(PrinterProfile.DEFAULT.copy(feedBeforeCut = 5), store.getProfile())
        assertTrue(store.isEnabled())
    }
}

/*
 * Runs a printer setup wizard as a step machine over one immutable UiState held in a StateFlow,
 * which the screen observes. The operator picks a paired printer and paper width, then each answer
 * either advances the step or edits the profile and reprints a test ticket through printTest.
 * printTest reads the state at the moment it is called, so callers update the profile and step
 * before calling it. Printing, the backend lookup and finish run as coroutines in viewModelScope.
 * finish hands a snapshot of the final state to a closure.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.printing.BluetoothSppSink
import pe.velveno.paymentagent.printing.PrintFailedException
import pe.velveno.paymentagent.printing.PrinterBinding
import pe.velveno.paymentagent.printing.PrinterDirectory
import pe.velveno.paymentagent.printing.PrinterProfile
import pe.velveno.paymentagent.printing.PrinterTestTicket
import pe.velveno.paymentagent.printing.buildTicket

/**
 * Drives the printer setup wizard.
 *
 * Each step prints a test ticket and asks the operator to judge the
 * result; the answers adjust the printer profile before it is saved.
 */
class PrinterSetupViewModel : ViewModel() {

    /**
     * back() maps each step to the one before it. PRINTER and DONE have no predecessor there, so
     * back() leaves them unchanged.
     */
    enum class Step { PRINTER, WIDTH, TEST, ACCENTS, CUT, TEAR, DONE }

    /**
     * Every change goes through copy inside update, so fields that a step does not touch keep
     * their values.
     */
    data class UiState(
        val step: Step = Step.PRINTER,
        val availability: PrinterDirectory.Availability = PrinterDirectory.Availability.READY,
        val candidates: List<PrinterDirectory.Candidate> = emptyList(),
        val selected: PrinterDirectory.Candidate? = null,
        val paperWidthMm: Int = 80,
        val profile: PrinterProfile = PrinterProfile.DEFAULT,
        val isPrinting: Boolean = false,
        val error: String? = null,
        /** How many code-page fallbacks we've tried. Bounds the retry loop. */
        val codePageAttempt: Int = 0,
        /**
         * Label of the organisation's printing device as reported by the
         * backend, or null when there is none or the lookup failed.
         */
        val collidesWithDesktopAgent: String? = null,
    )

    /**
     * Only the methods below write this flow; the screen sees it read-only through uiState.
     */
    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * A getter, so the container is looked up on each access rather than once when the view model
     * is built.
     */
    private val container get() = AppContainer.get()

    fun reset() {
        /**
         * Also discards profile tweaks and the code-page attempt count, so a rerun starts from
         * PrinterProfile.DEFAULT.
         */
        _uiState.value = UiState()
    }

    /**
     * Asks the backend for this device's record and keeps the label of the
     * organisation's printing device, if any, so the screen can warn about it.
     */
    fun checkForDesktopAgent() {
        viewModelScope.launch {
            // Any failure becomes null, so a failed lookup clears an earlier warning instead of
            // keeping it.
            val me = runCatching { container.apiClientFactory.deviceApi().getMe() }.getOrNull()
            _uiState.update {
                it.copy(collidesWithDesktopAgent = me?.organization_printing_device_label)
            }
        }
    }

    fun refreshCandidates(context: Context) {
        // A new directory is built on every refresh, and any pending error is cleared with the new
        // list.
        val directory = PrinterDirectory(context)
        _uiState.update {
            it.copy(
                availability = directory.availability(),
                candidates = directory.pairedCandidates(),
                error = null,
            )
        }
    }

    fun selectPrinter(candidate: PrinterDirectory.Candidate) {
        _uiState.update { it.copy(selected = candidate, step = Step.WIDTH, error = null) }
    }

    fun selectWidth(widthMm: Int) {
        _uiState.update { it.copy(paperWidthMm = widthMm, step = Step.TEST, error = null) }
    }

    /** Prints the test ticket with the current profile and moves to
     * [nextStep] when it went out, or shows the error otherwise. */
    fun printTest(context: Context, nextStep: Step = Step.ACCENTS) {
        // This snapshot is taken before launching, so a profile that a caller writes just before
        // calling is the one that gets printed.
        val state = _uiState.value
        // With no printer selected this returns quietly, without setting isPrinting or an error.
        val candidate = state.selected ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isPrinting = true, error = null) }

            val binding = PrinterBinding(
                transport = PrinterBinding.Transport.BLUETOOTH_SPP,
                address = candidate.address,
                displayName = candidate.name,
                paperWidthMm = state.paperWidthMm,
            )
            // The sink receives the profile, so the code page, cut mode and feed under test take
            // effect on this print.
            val sink = BluetoothSppSink(context, binding, state.profile)
            Log.i(
                "PrinterSetup",
                "Test print at ${state.paperWidthMm}mm with " +
                    "codePage=${state.profile.codePageSelector} " +
                    "cut=${state.profile.cutMode} feed=${state.profile.feedBeforeCut}",
            )

            // Any exception, whether from reading the label, building the ticket or writing, ends
            // up as a failed result instead of escaping the coroutine.
            val result = runCatching {
                // A null or blank device label falls back to "Kiosko" for the ticket header.
                val deviceLabel = container.sessionStore.getDeviceLabelBlocking()?.ifBlank { null } ?: "Kiosko"
                val lines = buildTicket(
                    PrinterTestTicket.build(
                        header = deviceLabel,
                        footer = null,
                        sinkName = candidate.name,
                    ),
                    width = state.paperWidthMm,
                )
                sink.write(lines, state.paperWidthMm)
            }

            _uiState.update {
                // On failure the step is left where the caller put it, usually TEST, so the
                // operator can retry.
                if (result.isSuccess) {
                    it.copy(isPrinting = false, step = nextStep, error = null)
                } else {
                    it.copy(isPrinting = false, error = failureText(result.exceptionOrNull()))
                }
            }
        }
    }

    fun answerAccents(lookRight: Boolean, context: android.content.Context) {
        if (lookRight) {
            _uiState.update { it.copy(step = Step.CUT) }
            return
        }
        // The bytes went out exactly as we sent them; if the glyphs are
        // wrong, the printer is using a different table. Reprint with
        // the next one in the list rather than making the operator pick.
        val attempt = _uiState.value.codePageAttempt + 1
        val options = PrinterProfile.SELECTABLE_CODE_PAGES
        // With three selectable pages, for example, the first "no" moves to options[1] and the
        // second to options[2]. The third gives attempt 3 >= 3, so the wizard moves on to CUT with
        // a warning.
        if (attempt >= options.size) {
            _uiState.update {
                it.copy(
                    step = Step.CUT,
                    error = "Ninguna tabla de caracteres funcionó en esta impresora. " +
                        "Puedes continuar igual: los montos y los números salen bien, " +
                        "solo los acentos se verán como signos de interrogación.",
                )
            }
            return
        }
        // Step is set to TEST while the reprint runs. On success printTest's default nextStep
        // brings the operator back to ACCENTS to judge again.
        _uiState.update {
            it.copy(
                codePageAttempt = attempt,
                profile = it.profile.copy(codePageSelector = options[attempt]),
                step = Step.TEST,
                error = null,
            )
        }
        printTest(context)
    }

    /**
     * No reprint here: only the feed is set to 2 or 5, and the tear step then judges the result.
     */
    fun answerCut(cutByItself: Boolean) {
        _uiState.update {
            it.copy(
                profile = it.profile.copy(
                    // Less feed when the printer cuts by itself, more when
                    // the ticket has to be torn off by hand.
                    feedBeforeCut = if (cutByItself) 2 else 5,
                ),
                step = Step.TEAR,
                error = null,
            )
        }
    }

    fun answerTear(outcome: TearOutcome, context: android.content.Context) {
        val profile = _uiState.value.profile
        when (outcome) {
            // A clean tear ends the wizard with the profile as it stands.
            TearOutcome.CLEAN -> _uiState.update { it.copy(step = Step.DONE) }

            TearOutcome.TOO_MUCH_PAPER -> {
                // FEED_INCREMENT is 3, so a feed of 5 drops to 2, and a feed of 2 would go to -1
                // but is clamped to 0.
                val lower = (profile.feedBeforeCut - FEED_INCREMENT)
                    .coerceAtLeast(0)
                _uiState.update {
                    it.copy(
                        profile = it.profile.copy(feedBeforeCut = lower),
                        step = Step.TEST,
                        error = null,
                    )
                }
                // nextStep is TEAR so that after the reprint the operator judges the tear again.
                printTest(context, nextStep = Step.TEAR)
            }

            TearOutcome.TEXT_INSIDE -> {
                // Feed more, up to 20; once the feed can't grow any further,
                // switch to feed-only cutting; after that there is nothing left to try.
                val raised = (profile.feedBeforeCut + FEED_INCREMENT).coerceAtMost(20)
                // Starting at 17 the feed rises to 20. At 20 the feed cannot rise, so the cut mode
                // switches to FEED_ONLY with feed 5. Further answers then go 8, 11 and so on up to
                // 20, and after that this yields null.
                val profileNext = when {
                    raised > profile.feedBeforeCut -> profile.copy(feedBeforeCut = raised)
                    profile.cutMode != PrinterProfile.CutMode.FEED_ONLY ->
                        profile.copy(
                            cutMode = PrinterProfile.CutMode.FEED_ONLY,
                            feedBeforeCut = 5,
                        )
                    else -> null
                }

                // Giving up goes straight to DONE with the warning and leaves the last profile in
                // place.
                if (profileNext == null) {
                    _uiState.update {
                        it.copy(
                            step = Step.DONE,
                            error = "Probamos las dos formas de avanzar el papel y el " +
                                "texto sigue quedando dentro. Puedes continuar igual y " +
                                "separar el recibo tirando un poco de papel, o escribir " +
                                "a soporte con el modelo de tu impresora.",
                        )
                    }
                    return
                }

                _uiState.update { it.copy(profile = profileNext, step = Step.TEST, error = null) }
                printTest(context, nextStep = Step.TEAR)
            }
        }
    }

    fun finish(
        context: android.content.Context,
        onSaved: () -> Unit,
    ) {
        val state = _uiState.value
        // Without a selected printer this does nothing, and onSaved is never called.
        val candidate = state.selected ?: return
        // The closure gets the state as it is now, so later changes to the state do not reach it.
        viewModelScope.launch(block = PrinterSetupViewModelFinishClosure(context, candidate, state, onSaved))
    }

    fun back() {
        _uiState.update {
            // ACCENTS goes back to WIDTH, skipping TEST. Going back only changes the step and
            // leaves profile edits as they are.
            val prev = when (it.step) {
                Step.WIDTH -> Step.PRINTER
                Step.TEST -> Step.WIDTH
                Step.ACCENTS -> Step.WIDTH
                Step.CUT -> Step.ACCENTS
                Step.TEAR -> Step.CUT
                else -> it.step
            }
            it.copy(step = prev, error = null)
        }
    }

    /**
     * Clears only the message and leaves the step unchanged.
     */
    fun dismissError() = _uiState.update { it.copy(error = null) }

    enum class TearOutcome { CLEAN, TEXT_INSIDE, TOO_MUCH_PAPER }

    /**
     * A PrintFailedException's message is shown as it is. Other errors are prefixed, and a missing
     * message reads "error desconocido".
     */
    private fun failureText(error: Throwable?): String = when (error) {
        is PrintFailedException -> error.message ?: "No se pudo imprimir"
        else -> "No se pudo imprimir: ${error?.message ?: "error desconocido"}"
    }

    private companion object {
        /**
         * The same step is used to lower the feed for TOO_MUCH_PAPER and to raise it for
         * TEXT_INSIDE.
         */
        const val FEED_INCREMENT = 3
    }
}

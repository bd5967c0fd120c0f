/*
 * Holds the home screen state in one MutableStateFlow, exposed read-only as uiState, and starts
 * loads whose work is done by a HomeViewModelLoadClosure2 coroutine that merges repository results
 * back into that flow. loadIfNeeded runs a full-screen load once, refresh reloads all ranges
 * behind the pull indicator, and refreshLive, also triggered by onPaymentCaptured, silently
 * reloads today's data only. Repositories and voice playback are built lazily from the shared
 * AppContainer. replayVoice and reprintReceipt turn controller outcomes into either null or a
 * message for the user.
 */
package pe.velveno.paymentagent.ui.screens.home

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.audio.VoicePlaybackController
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.CashSummaryRepository
import pe.velveno.paymentagent.data.repository.SubscriptionRepository
import pe.velveno.paymentagent.data.repository.VoiceAnnouncementRepository
import pe.velveno.paymentagent.printing.ReprintController

internal const val RECENT_NOTIFICATIONS_LIMIT = 10

class HomeViewModel : ViewModel() {
    /**
     * A getter, so AppContainer.get() is called on every access instead of being cached in a
     * field.
     */
    internal val appContainer: AppContainer get() = AppContainer.get()
    internal val cashSummaryRepository: CashSummaryRepository
            by lazy { CashSummaryRepository(appContainer.apiClientFactory) }
    internal val subscriptionRepository: SubscriptionRepository
            by lazy { SubscriptionRepository(appContainer.apiClientFactory) }
    internal val reprint = ReprintController()

    val voicePlayback: VoicePlaybackController by lazy {
        VoicePlaybackController(VoiceAnnouncementRepository(appContainer.apiClientFactory))
    }

    /**
     * Replays the spoken alert for [notification]. Returns null when playback starts, otherwise a
     * message to show the user.
     */
    suspend fun replayVoice(context: android.content.Context, notification: NotificationRead): String? =
        when (voicePlayback.replay(context, notification)) {
            VoicePlaybackController.Outcome.Playing -> null
            VoicePlaybackController.Outcome.DisabledForOrganization ->
                "Tu organización tiene la voz desactivada (Organización > Voz en el panel web)."
            VoicePlaybackController.Outcome.Failed ->
                "No se pudo reproducir el anuncio. Inténtalo de nuevo."
        }

    /**
     * Reprints the customer receipt for [notification]. Returns null when printing starts,
     * otherwise a message to show the user.
     */
    internal suspend fun reprintReceipt(context: android.content.Context, notification: NotificationRead): String? {
        // Failed carries its own text in detail, which is returned as-is; the other two outcomes
        // map to fixed results.
        return when (val outcome = reprint.reprint(context, notification)) {
            ReprintController.Outcome.Printing -> null
            ReprintController.Outcome.NotConfigured ->
                "No hay impresora configurada en este teléfono (Ajustes > Imprimir recibos)."
            is ReprintController.Outcome.Failed -> outcome.detail
        }
    }

    internal val _uiState = MutableStateFlow(HomeUiState())
    internal val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /**
     * Set before the load is launched, so a second call returns at once even while the first load
     * is still running or after it failed.
     */
    private var hasLoadedOnce = false

    /**
     * Loads only the first time it is called; later reloads go through [refresh].
     */
    fun loadIfNeeded() {
        if (hasLoadedOnce) return
        hasLoadedOnce = true
        load(showFullScreenLoading = true, includeSecondaryRanges = true)
    }

    /**
     * Reloads every range without the full-screen loader.
     */
    fun refresh() {
        load(showFullScreenLoading = false, includeSecondaryRanges = true)
    }

    /**
     * Unless silent, flags are set before the coroutine starts. isLoading stays true if it already
     * was, so a refresh during the first full-screen load keeps that loader. isRefreshing is true
     * only for non-full-screen loads. The error is cleared. Silent loads skip this step and leave
     * all three as they are.
     */
    private fun load(showFullScreenLoading: Boolean, includeSecondaryRanges: Boolean, silent: Boolean = false) {
        if (!silent) {
            _uiState.update {
                it.copy(
                    isLoading = showFullScreenLoading || it.isLoading,
                    isRefreshing = !showFullScreenLoading,
                    errorMessage = null,
                )
            }
        }
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared. Overlapping
        // calls each launch their own coroutine, and each merges its results into the state when
        // it finishes.
        viewModelScope.launch(block = HomeViewModelLoadClosure2(includeSecondaryRanges, this, silent))
    }

    internal fun hasUserSession(): Boolean =
        appContainer.apiClientFactory.userSessionStore.snapshot.value.hasUserSession

    /**
     * Keeps the payment in state until dismissIncomingPayment clears it, and silently reloads
     * today's totals so they include it.
     */
    fun onPaymentCaptured(payment: PaymentEvents.Payment) {
        _uiState.update { it.copy(incomingPayment = payment) }
        refreshLive()
    }

    fun dismissIncomingPayment() {
        _uiState.update { it.copy(incomingPayment = null) }
    }

    /** Reloads today's data without touching the loading or error state. */
    fun refreshLive() {
        load(showFullScreenLoading = false, includeSecondaryRanges = false, silent = true)
    }
}

/*
 * Drives the payment history screen: it keeps one HistoryUiState flow that the screen observes and
 * updates it as the user filters, pages, expands rows and asks for voice replays, reprints or the
 * web panel. Every filter change or refresh goes through reload, which cancels any reload or
 * next-page load still running, fetches the rows and the daily totals concurrently and then writes
 * them into the state with one update. loadIfNeeded must be called to start the first load. Voice
 * and print requests go to their controllers, and their outcomes become Spanish hint strings for
 * the screen.
 */
package pe.velveno.paymentagent.ui.screens.history

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.audio.VoicePlaybackController
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.PlatformSettingsRepository
import pe.velveno.paymentagent.data.repository.VoiceAnnouncementRepository
import pe.velveno.paymentagent.printing.ReprintController
import pe.velveno.paymentagent.util.PanelWebLinks

class HistoryViewModel : ViewModel() {
    /**
     * Calls AppContainer.get() on every access rather than keeping a copy.
     */
    internal val appContainer: AppContainer
        get() = AppContainer.get()
    internal val _uiState = MutableStateFlow(HistoryUiState())
    val uiState: StateFlow<HistoryUiState> = _uiState.asStateFlow()
    internal val reprint = ReprintController()
    /**
     * Set before the first load starts, so a second loadIfNeeded call returns at once even while
     * the first load is still running.
     */
    private var hasLoadedOnce = false
    // The reload and next-page load in flight; a new reload cancels both.
    private var reloadJob: Job? = null
    private var loadMoreJob: Job? = null

    /**
     * Created on first use, so a screen that never replays a voice never builds the repository.
     */
    val voicePlayback: VoicePlaybackController by lazy {
        VoicePlaybackController(VoiceAnnouncementRepository(appContainer.apiClientFactory))
    }

    fun loadIfNeeded() {
        if (hasLoadedOnce) return
        hasLoadedOnce = true
        // Wallet chips load in their own coroutine, apart from reloadJob, so a reload never
        // cancels them.
        viewModelScope.launch { loadWalletChips() }
        reload(showFullScreenLoading = true)
    }

    /** Reloads without switching to the full-screen loading state. */
    fun refresh() {
        reload(showFullScreenLoading = false)
    }

    fun onPaymentCaptured() {
        val dateFilter = _uiState.value.dateFilter
        // Reloads only when the range can include today. For example, CUSTOM_DAY set to yesterday
        // does not reload, while CUSTOM_DAY set to today does.
        if (dateFilter == HistoryDateFilter.TODAY ||
            dateFilter == HistoryDateFilter.LAST_SEVEN_DAYS ||
            (dateFilter == HistoryDateFilter.CUSTOM_DAY && _uiState.value.customDay == LocalDate.now())
        ) {
            reload(showFullScreenLoading = false)
        }
    }

    fun onDateFilterSelected(filter: HistoryDateFilter, day: LocalDate? = null) {
        // CUSTOM_DAY with no day is ignored and the state stays as it was. For other filters a
        // null day keeps the previous customDay.
        if (filter == HistoryDateFilter.CUSTOM_DAY && day == null) return
        _uiState.update {
            it.copy(
                dateFilter = filter,
                customDay = day ?: it.customDay,
            )
        }
        reload(showFullScreenLoading = false)
    }

    fun onWalletFilterSelected(code: String?) {
        _uiState.update { it.copy(walletFilter = code) }
        // Each filter change clears the current pages and loads again from the start.
        reload(showFullScreenLoading = false)
    }

    fun onToggleExpanded(notificationId: Long) {
        _uiState.update {
            // Selecting the open row closes it, and selecting another row replaces it, so at most
            // one row is open.
            it.copy(expandedId = if (it.expandedId == notificationId) null else notificationId)
        }
    }

    /** Replays this notification's announcement. Returns a hint on failure, null while playing. */
    suspend fun replayVoice(context: Context, notification: NotificationRead): String? {
        return when (voicePlayback.replay(context, notification)) {
            VoicePlaybackController.Outcome.Playing -> null
            VoicePlaybackController.Outcome.DisabledForOrganization ->
                "Tu organización tiene la voz desactivada (Organización > Voz en el panel web)."
            VoicePlaybackController.Outcome.Failed -> "No se pudo reproducir el anuncio. Inténtalo de nuevo."
        }
    }

    /** Reprints this notification's receipt. Returns a hint on failure, null while printing. */
    internal suspend fun reprintReceipt(context: Context, notification: NotificationRead): String? {
        return when (val outcome = reprint.reprint(context, notification)) {
            ReprintController.Outcome.Printing -> null
            ReprintController.Outcome.NotConfigured -> "No hay impresora configurada en este teléfono (Ajustes > Imprimir recibos)."
            is ReprintController.Outcome.Failed -> outcome.detail
        }
    }

    fun loadMore() {
        val state = _uiState.value
        // Stops a second page load, any load after a short last page, and any load during the
        // full-screen load.
        if (state.isLoadingMore || !state.hasMore || state.isLoading) return
        _uiState.update { it.copy(isLoadingMore = true) }
        // The block gets the snapshot taken before isLoadingMore was set. The job is kept so that
        // reload can cancel it.
        loadMoreJob = viewModelScope.launch(block = HistoryViewModelLoadMoreClosure2(state, this))
    }

    private suspend fun loadWalletChips() {
        // Only providers with a wallet account cached on this device.
        val local = appContainer.walletAccountRepository.getCached()
        val present = local.map { it.wallet_provider_code }.toSet()
        // With no cached wallet accounts there is no network call, and the chips stay as they
        // were.
        if (present.isEmpty()) return
        // A failed request gives an empty list, so the chips are cleared.
        val providers = runCatching { appContainer.apiClientFactory.deviceApi().getWalletProviders() }
            .getOrNull().orEmpty()
        val options = providers
            .filter { it.code in present }
            .map { WalletChip(code = it.code, label = it.display_name) }
        _uiState.update { it.copy(wallets = options) }
    }

    private fun reload(showFullScreenLoading: Boolean) {
        // Cancelling first stops an older request from writing its results over the new filter's
        // results.
        reloadJob?.cancel()
        loadMoreJob?.cancel()
        _uiState.update {
            // A refresh during the full-screen load keeps isLoading true and also sets
            // isRefreshing.
            it.copy(
                isLoading = showFullScreenLoading || it.isLoading,
                isRefreshing = !showFullScreenLoading,
                isLoadingMore = false,
                expandedId = null,
                errorMessage = null,
            )
        }
        reloadJob = viewModelScope.launch {
            // Read after the update above, so the range reflects the newly chosen filters.
            val state = _uiState.value
            val range = state.currentRange()
            val tz = ZoneId.systemDefault().id
            val feed = async(block = HistoryViewModelReloadRowsDeferredClosure2x1(this@HistoryViewModel, range, state))
            val totals = async(block = HistoryViewModelReloadTotalsDeferredClosure2x1(range, this@HistoryViewModel, tz, state))
            val rowsResult = feed.await()
            val totalsResult = totals.await()
            // Runs only after both fetches finish. Its result is not checked; the settings state
            // is read directly.
            PlatformSettingsRepository.refresh(appContainer.apiClientFactory)
            val panel = PlatformSettingsRepository.state.value?.panel_web_url
            val base = appContainer.sessionStore.getBaseUrl()
            val webUrl = PanelWebLinks.resolve(panel, base, PANEL_WEB_DEFAULT_PATH)
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    notifications = rowsResult.getOrDefault(emptyList()),
                    hasMore = rowsResult.map { page -> page.size == PAGE_SIZE }.getOrDefault(false),
                    dailyTotals = totalsResult.getOrDefault(emptyList()).associateBy { t -> t.day },
                    panelWebUrl = webUrl,
                    errorMessage = if (rowsResult.isFailure || totalsResult.isFailure) {
                        "No se pudo cargar el historial. Desliza hacia abajo para reintentar."
                    } else {
                        null
                    },
                )
            }
        }
    }

    /** Appends a web handoff token to the panel URL when one can be obtained. */
    suspend fun buildPanelWebUrlWithHandoff(panelWebUrl: String?): String? {
        // A null URL returns null without requesting a token.
        var url = panelWebUrl ?: return null
        // If the token request fails or returns no token, the URL is returned unchanged.
        appContainer.deviceRepository.requestWebHandoffToken().getOrNull()?.token?.let { t ->
            url = PanelWebLinks.withHandoffToken(url, t, PANEL_WEB_DEFAULT_PATH)
        }
        return url
    }
}

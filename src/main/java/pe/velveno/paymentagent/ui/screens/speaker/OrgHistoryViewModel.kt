package pe.velveno.paymentagent.ui.screens.speaker

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.audio.VoicePlaybackController
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.OrgFeedRepository
import pe.velveno.paymentagent.data.repository.PlatformSettingsRepository
import pe.velveno.paymentagent.data.repository.UserVoiceAnnouncementRepository
import pe.velveno.paymentagent.printing.ReprintController
import pe.velveno.paymentagent.util.DateRange
import pe.velveno.paymentagent.util.dayRange
import pe.velveno.paymentagent.util.lastSevenDaysRange
import pe.velveno.paymentagent.util.localDateKey
import pe.velveno.paymentagent.util.monthRange
import pe.velveno.paymentagent.util.todayRange
import pe.velveno.paymentagent.util.yesterdayRange

// ── Paginación ───────────────────────────────────────────────

/** Máximo de días a los que se agrega el subtotal automático. */
private const val MAX_SUBTOTAL_DAYS = 7

private const val PAGE_SIZE = 50

/** Rango de fechas del filtro activo; sin día elegido, CUSTOM_DAY usa hoy. */
internal fun OrgHistoryUiState.currentRange(): DateRange = when (dateFilter) {
    OrgHistoryDateFilter.TODAY -> todayRange()
    OrgHistoryDateFilter.YESTERDAY -> yesterdayRange()
    OrgHistoryDateFilter.LAST_SEVEN_DAYS -> lastSevenDaysRange()
    OrgHistoryDateFilter.CURRENT_MONTH -> monthRange()
    // When no day has been chosen, this falls back to today.
    OrgHistoryDateFilter.CUSTOM_DAY -> dayRange(customDay ?: LocalDate.now())
}

class OrgHistoryViewModel : ViewModel() {
    private val appContainer get() = AppContainer.get()
    private val feed by lazy { OrgFeedRepository(appContainer.apiClientFactory) }
    // Anuncio de voz bajo demanda desde una fila del historial.
    val voicePlayback by lazy {
        VoicePlaybackController(
            UserVoiceAnnouncementRepository(appContainer.apiClientFactory),
        )
    }
    // Reimpresión de recibo bajo demanda desde una fila del historial.
    internal val reprint = ReprintController()

    private val _uiState = MutableStateFlow(OrgHistoryUiState())
    val uiState = _uiState.asStateFlow()

    private var hasLoadedOnce = false
    // La recarga y la página siguiente en curso: una recarga nueva cancela ambas.
    private var reloadJob: Job? = null
    private var loadMoreJob: Job? = null

    /** Carga inicial (chips de filtro y primera página), una sola vez. */
    fun loadIfNeeded() {
        // The flag is set before any work starts, so repeated calls never start a second load.
        if (hasLoadedOnce) return
        hasLoadedOnce = true
        // The chips load alongside the first page. A failure there does not affect the list.
        viewModelScope.launch { loadFilterChips() }
        reload(showFullScreenLoading = true)
    }

    /** Recarga la primera página manteniendo filtros y rango, sin pantalla de carga completa. */
    fun refresh() = reload(showFullScreenLoading = false)

    /** Tras un cobro, recarga solo si el rango visible incluye hoy. */
    fun onPaymentReceived() {
        val state = _uiState.value
        // YESTERDAY never contains today. CUSTOM_DAY counts only when the chosen day is today.
        if (state.dateFilter == OrgHistoryDateFilter.TODAY ||
            state.dateFilter == OrgHistoryDateFilter.LAST_SEVEN_DAYS ||
            state.dateFilter == OrgHistoryDateFilter.CURRENT_MONTH ||
            (state.dateFilter == OrgHistoryDateFilter.CUSTOM_DAY && state.customDay == LocalDate.now())
        ) {
            reload(showFullScreenLoading = false)
        }
    }

    fun onDateFilterSelected(filter: OrgHistoryDateFilter, day: LocalDate? = null) {
        // CUSTOM_DAY without a day is ignored. Other filters keep the previous customDay, so it is
        // remembered for later.
        if (filter == OrgHistoryDateFilter.CUSTOM_DAY && day == null) return
        _uiState.update { it.copy(dateFilter = filter, customDay = day ?: it.customDay) }
        reload(showFullScreenLoading = false)
    }

    fun onWalletFilterSelected(code: String?) {
        _uiState.update { it.copy(walletFilter = code) }
        reload(showFullScreenLoading = false)
    }

    fun onPhoneFilterSelected(deviceId: String?) {
        _uiState.update { it.copy(phoneFilter = deviceId) }
        reload(showFullScreenLoading = false)
    }

    fun onToggleExpanded(notificationId: Long) {
        _uiState.update {
            // Tapping the open row again closes it. At most one row is expanded at a time.
            it.copy(expandedId = if (it.expandedId == notificationId) null else notificationId)
        }
    }

    /**
     * Reproduce el anuncio de voz de un pago del historial bajo demanda. Devuelve un mensaje para
     * el usuario solo si NO se reprodujo: fuente desactivada para la organización o fallo.
     */
    suspend fun replayVoice(context: Context, notification: NotificationRead): String? =
        when (voicePlayback.replay(context, notification)) {
            VoicePlaybackController.Outcome.Playing -> null
            VoicePlaybackController.Outcome.DisabledForOrganization ->
                "Tu organización tiene la voz desactivada. La activa el propietario desde el panel web."
            VoicePlaybackController.Outcome.Failed ->
                "No se pudo reproducir el anuncio. Inténtalo de nuevo."
        }

    /**
     * Reimpresión bajo demanda. Devuelve un mensaje para el usuario solo si NO se pudo imprimir
     * (sin impresora configurada en este teléfono o fallo).
     */
    internal suspend fun reprintReceipt(context: Context, notification: NotificationRead): String? =
        when (val outcome = reprint.reprint(context, notification)) {
            ReprintController.Outcome.Printing -> null
            ReprintController.Outcome.NotConfigured ->
                "No hay impresora configurada en este teléfono (Ajustes > Imprimir recibos)."
            is ReprintController.Outcome.Failed -> outcome.detail
        }

    /** Página siguiente. */
    fun loadMore() {
        val state = _uiState.value
        // This stops duplicate page requests, and paging while the first page is still loading.
        if (state.isLoadingMore || !state.hasMore || state.isLoading) return
        _uiState.update { it.copy(isLoadingMore = true) }
        loadMoreJob = viewModelScope.launch {
            val result = feed.notifications(
                deviceId = state.phoneFilter,
                walletProviderCode = state.walletFilter,
                range = state.currentRange(),
                limit = PAGE_SIZE,
                skip = state.notifications.size,
            )
            val page = result.getOrNull()
            // The page is appended to the current list. A failed page appends nothing.
            val all = _uiState.value.notifications + (page ?: emptyList())
            val subtotals = when {
                // A failed page, or having no wallet filter, keeps the subtotals unchanged.
                page == null -> _uiState.value.daySubtotals
                state.walletFilter == null -> _uiState.value.daySubtotals
                else -> loadDaySubtotals(all, state, _uiState.value.daySubtotals)
            }
            _uiState.update {
                it.copy(
                    isLoadingMore = false,
                    // Un fallo deja la página pendiente: se reintenta al volver al final de la lista.
                    hasMore = if (page == null) it.hasMore else page.size == PAGE_SIZE,
                    notifications = all,
                    daySubtotals = subtotals,
                    errorMessage = if (result.isFailure) "No se pudieron cargar más pagos. Inténtalo de nuevo." else it.errorMessage,
                )
            }
        }
    }

    /** Chips con las wallets/teléfonos de la org; fallo parcial → esa lista queda vacía y el resto carga. */
    private suspend fun loadFilterChips() {
        // Both requests run at once. If one fails, only its own chip list ends up empty.
        val walletsAsync = viewModelScope.async { feed.walletProviders() }
        val devicesAsync = viewModelScope.async { feed.devices() }
        val wallets = walletsAsync.await().getOrNull().orEmpty()
            .filter { it.is_active }
            .map { OrgWalletChip(it.code, it.display_name) }
        val phones = devicesAsync.await().getOrNull().orEmpty()
            .filter { it.platform == "android" && it.status != "revoked" }
            .map { OrgPhoneChip(it.id, it.label) }
        _uiState.update { it.copy(wallets = wallets, phones = phones) }
    }

    /**
     * (Re)carga la primera página, los subtotales por día del filtro vigente y la configuración
     * de la plataforma.
     */
    private fun reload(showFullScreenLoading: Boolean) {
        // Cancelling both jobs keeps a page from the old filters from being written over, or
        // appended to, the results of the new ones.
        reloadJob?.cancel()
        loadMoreJob?.cancel()
        _uiState.update {
            it.copy(
                isLoading = showFullScreenLoading || it.isLoading,
                isRefreshing = !showFullScreenLoading,
                isLoadingMore = false,
                errorMessage = null,
                expandedId = null,
            )
        }
        reloadJob = viewModelScope.launch {
            // This is read after the update above, so the request uses the filters just selected.
            val state = _uiState.value
            // Org disponible al instante desde la sesión local (no depende de la red).
            val organizationName = appContainer.apiClientFactory.userSessionStore.profile
                ?.organizationName?.takeIf { it.isNotBlank() }
            val result = feed.notifications(
                deviceId = state.phoneFilter,
                walletProviderCode = state.walletFilter,
                range = state.currentRange(),
                limit = PAGE_SIZE,
                skip = 0,
            )
            val page = result.getOrNull()
            // Subtotals exist only while a wallet filter is set. A failed first page clears them,
            // along with the list.
            val subtotals = if (page == null || state.walletFilter == null) {
                emptyMap()
            } else {
                loadDaySubtotals(page, state, emptyMap())
            }
            // The platform settings refresh waits until the notifications and subtotals are done.
            // Whatever settings state it leaves is what gets shown.
            PlatformSettingsRepository.refresh(appContainer.apiClientFactory)
            val panelWebUrl =
                PlatformSettingsRepository.state.value?.panel_web_url?.takeIf { it.isNotBlank() }
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    notifications = page ?: emptyList(),
                    hasMore = page != null && page.size == PAGE_SIZE,
                    daySubtotals = subtotals,
                    organizationName = organizationName ?: it.organizationName,
                    panelWebUrl = panelWebUrl,
                    errorMessage = if (result.isFailure) "No se pudo cargar el historial. Desliza hacia abajo para reintentar." else null,
                )
            }
        }
    }

    /** Solo en modo filtro de wallet: carga, en paralelo, los subtotales de los días aún sin
     *  subtotal (hasta [MAX_DAY_SUBTOTALS]); lo ya calculado se conserva en [existing]. */
    private suspend fun loadDaySubtotals(
        rows: List<NotificationRead>,
        state: OrgHistoryUiState,
        existing: Map<String, DayWalletSubtotal>,
    ): Map<String, DayWalletSubtotal> {
        val walletCode = state.walletFilter ?: return emptyMap()
        // Rows with no usable date key are dropped. Days keep the order they first appear in, so
        // only the first seven new days get fetched in one pass.
        val daysMissing = rows.mapNotNull { localDateKey(it.received_at) }.distinct()
            .filter { it !in existing.keys }
            .take(MAX_DAY_SUBTOTALS)
        // When nothing is missing, no requests are made and the existing map is returned as is.
        if (daysMissing.isEmpty()) return existing
        val fetched = daysMissing.map { day ->
            viewModelScope.async {
                // A day that fails to parse, fails to load, or has no row for this wallet yields
                // null. It is left out, so a later load retries it.
                day to (runCatching { LocalDate.parse(day) }.getOrNull()?.let { date ->
                    feed.byWallet(dayRange(date), state.phoneFilter).getOrNull().orEmpty()
                        .find { it.wallet_provider_code == walletCode }
                        ?.let { p -> DayWalletSubtotal(p.wallet_provider_display_name, p.amount, p.count) }
                })
            }
        }.awaitAll()
        // The !! cannot fail, because null subtotals were filtered out just before.
        return existing + fetched.filter { it.second != null }.associate { (d, s) -> d to s!! }
    }

    private companion object {
        const val PAGE_SIZE = 50
        // Máximo de días cuyo subtotal se consulta por carga.
        const val MAX_DAY_SUBTOTALS = 7
    }
}

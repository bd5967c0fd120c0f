package pe.velveno.paymentagent.ui.screens.speaker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pe.velveno.paymentagent.audio.SpeakerTest
import pe.velveno.paymentagent.audio.VoicePlaybackController
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.repository.OrgFeedRepository
import pe.velveno.paymentagent.data.repository.SubscriptionRepository
import pe.velveno.paymentagent.data.repository.SubscriptionRules
import pe.velveno.paymentagent.data.repository.UserVoiceAnnouncementRepository
import pe.velveno.paymentagent.printing.ReprintController
import pe.velveno.paymentagent.util.todayRange

internal const val RECENT_NOTIFICATIONS_LIMIT = 10

/**
 * ViewModel del Home de altavoz: recaudo (hoy, por billetera, semana, mes y total), listado de
 * notificaciones, estado de voz de la organización, banner de suscripción y acciones de
 * prueba de altavoz, replay de voz y reimpresión.
 */
class SpeakerHomeViewModel : ViewModel() {

    /**
     * Re-reads AppContainer.get() on every access instead of caching the container in a field.
     */
    private val appContainer: AppContainer get() = AppContainer.get()
    private val userSessionStore: UserSessionStore get() = appContainer.apiClientFactory.userSessionStore
    /**
     * Built on first access, which may happen inside a load coroutine. The voice and subscription
     * repositories and voicePlayback below work the same way.
     */
    internal val feed: OrgFeedRepository by lazy { OrgFeedRepository(appContainer.apiClientFactory) }
    internal val voiceRepository: UserVoiceAnnouncementRepository by lazy {
        UserVoiceAnnouncementRepository(appContainer.apiClientFactory)
    }
    internal val subscriptionRepository: SubscriptionRepository by lazy {
        SubscriptionRepository(appContainer.apiClientFactory)
    }

    private val _uiState = MutableStateFlow(SpeakerHomeUiState())
    internal val uiState: StateFlow<SpeakerHomeUiState> = _uiState.asStateFlow()

    /** Replay del anuncio de voz. */
    val voicePlayback: VoicePlaybackController by lazy {
        VoicePlaybackController(voiceRepository)
    }

    /** Reimpresión de recibos. Ver [ReprintController]. */
    internal val reprint: ReprintController = ReprintController()

    /**
     * Lets only the first loadIfNeeded() call run a load. Later calls do nothing; use refresh() to
     * reload.
     */
    private var hasLoadedOnce = false

    fun loadIfNeeded() {
        if (hasLoadedOnce) return
        hasLoadedOnce = true
        load(showFullScreenLoading = true, includeSecondary = true)
    }

    fun refresh() {
        load(showFullScreenLoading = false, includeSecondary = true)
    }

    /**
     * Refresh tras un evento en vivo. A diferencia de [refresh], NO toca los indicadores de
     * carga ni "errorMessage" y solo recarga los datos principales.
     */
    fun refreshLive() {
        load(showFullScreenLoading = false, includeSecondary = false, silent = true)
    }

    /**
     * Registra el [PaymentEvents.Payment] entrante en el estado para que la screen lo muestre
     * y luego refresca en silencio.
     */
    fun onPaymentReceived(payment: PaymentEvents.Payment) {
        // Replaces any payment already shown, so only the latest one is kept.
        _uiState.update { it.copy(incomingPayment = payment) }
        // Refrescamos en silencio para traer el listado actualizado.
        refreshLive()
    }

    fun dismissIncomingPayment() {
        _uiState.update { it.copy(incomingPayment = null) }
    }

    /** Activa la preferencia local para anunciar también en este teléfono. */
    fun announceHereToo() {
        // Writes only the session preference and leaves uiState unchanged.
        userSessionStore.setVoiceOverrideOnThisPhone(true)
    }

    /**
     * Botón "Probar altavoz". Delega en [SpeakerTest] y traduce su [SpeakerTest.Outcome] al
     * mensaje a mostrar en el Toast (null = no mostrar nada).
     */
    suspend fun testSpeaker(context: android.content.Context): String? =
        when (SpeakerTest.play(context, voiceRepository)) {
            SpeakerTest.Outcome.Played -> null  // OK: la voz sonó
            SpeakerTest.Outcome.ChimeOnlyRateLimited ->
                "Sonó el timbre. Demasiados anuncios seguidos en tu negocio; inténtalo en un momento."
            SpeakerTest.Outcome.ChimeOnlyOrgDisabled ->
                "Sonó el timbre. La voz está desactivada en tu organización; la activa el propietario desde el panel."
            SpeakerTest.Outcome.Failed ->
                "No se pudo reproducir el anuncio de prueba. Revisa tu conexión e inténtalo de nuevo."
        }

    /**
     * Replay del **anuncio de voz** de una operación del listado. Devuelve el mensaje a mostrar
     * (null = OK).
     */
    suspend fun replayVoice(
        context: android.content.Context,
        notification: NotificationRead,
    ): String? = when (voicePlayback.replay(context, notification)) {
        VoicePlaybackController.Outcome.Playing -> null
        VoicePlaybackController.Outcome.DisabledForOrganization ->
            "Tu organización tiene la voz desactivada. La activa el propietario desde el panel web."
        VoicePlaybackController.Outcome.Failed ->
            "No se pudo reproducir el anuncio. Inténtalo de nuevo."
    }

    /** Reimpresión de una notification. Devuelve el mensaje a mostrar (null = OK). */
    internal suspend fun reprintReceipt(
        context: android.content.Context,
        notification: NotificationRead,
    ): String? = when (val out = reprint.reprint(context, notification)) {
        // A Failed outcome passes its own detail text straight to the Toast.
        ReprintController.Outcome.Printing -> null
        ReprintController.Outcome.NotConfigured ->
            "No hay impresora configurada en este teléfono (Ajustes > Imprimir recibos)."
        is ReprintController.Outcome.Failed -> out.detail
    }

    private fun load(
        showFullScreenLoading: Boolean,
        includeSecondary: Boolean,
        silent: Boolean = false,
    ) {
        // En el refresh silencioso no ensuciamos el estado: ni el spinner de página completa, ni
        // el indicador de refresco, ni se borra un "errorMessage" previo.
        if (!silent) {
            // A pull refresh that starts during the first load keeps the full-screen spinner on.
            // isRefreshing is only set when the full-screen spinner is not requested.
            _uiState.update {
                it.copy(
                    isLoading = showFullScreenLoading || it.isLoading,
                    isRefreshing = !showFullScreenLoading,
                    errorMessage = null,
                )
            }
        }

        // Each call starts its own coroutine, so loads can overlap. Each applies its own update,
        // and the last to finish wins.
        viewModelScope.launch {
            // The session is read once here. Organization name and owner flag come from this
            // snapshot, even if the session changes while requests are running.
            val session = userSessionStore.snapshot.value
            // Computed once so the today summary and the per-wallet totals use the same range.
            val today = todayRange()

            // Every request is started before any await, so they run at the same time. Awaiting
            // them in a fixed order does not make them run one after another.
            val todayDeferred = async(block = SpeakerHomeViewModelLoadTodayDeferredClosure2x1(this@SpeakerHomeViewModel, today))
            val byWalletDeferred = async(block = SpeakerHomeViewModelLoadByWalletDeferredClosure2x1(this@SpeakerHomeViewModel, today))
            val notifsDeferred = async(block = SpeakerHomeViewModelLoadNotificationsDeferredClosure2x1(this@SpeakerHomeViewModel))
            val weekDeferred = if (includeSecondary) async(block = SpeakerHomeViewModelLoadWeekDeferredClosure2x1(this@SpeakerHomeViewModel)) else null
            val monthDeferred = if (includeSecondary) async(block = SpeakerHomeViewModelLoadMonthDeferredClosure2x1(this@SpeakerHomeViewModel)) else null
            val allDeferred = if (includeSecondary) async(block = SpeakerHomeViewModelLoadAllDeferredClosure2x1(this@SpeakerHomeViewModel)) else null
            val voiceDeferred = if (includeSecondary) async(block = SpeakerHomeViewModelLoadVoiceDeferredClosure2x1(this@SpeakerHomeViewModel)) else null

            // Suscripción: solo para dueño/admin.
            val isOwnerOrAdmin = session.profile?.isOwnerOrAdmin() == true
            // Also skipped on live refreshes. A null deferred keeps the current banner.
            val subscriptionDeferred =
                if (includeSecondary && isOwnerOrAdmin) {
                    async(block = SpeakerHomeViewModelLoadSubscriptionDeferredClosure2x1(this@SpeakerHomeViewModel))
                } else {
                    null
                }

            val todayResult = todayDeferred.await()
            val byWalletResult = byWalletDeferred.await()
            val notifsResult = notifsDeferred.await()
            val weekResult = weekDeferred?.await()
            val monthResult = monthDeferred?.await()
            val allResult = allDeferred?.await()
            val voiceResult = voiceDeferred?.await()
            val subscriptionResult = subscriptionDeferred?.await()

            // Voice and subscription failures are not counted, so they never set errorMessage. A
            // skipped request is null and does not count as an error.
            val hasErrors = listOf(
                todayResult, byWalletResult, notifsResult,
                weekResult, monthResult, allResult,
            ).any { it?.isFailure == true }

            // Only the today summary or the notifications list moves lastLoadedAt. Success of the
            // per-wallet totals alone does not.
            val loadedAnyMetric = listOf(todayResult, notifsResult).any { it?.isSuccess == true }

            _uiState.update { current ->
                val nextOrgName = session.profile?.organizationName?.takeIf { it.isNotBlank() }
                    ?: current.organizationName
                val nextIsOwner = session.profile?.isOwnerOrAdmin() == true

                // A non-silent load clears both indicators. A silent load leaves them as they
                // were, because another load may still be running.
                current.copy(
                    isLoading = silent && current.isLoading,
                    isRefreshing = silent && current.isRefreshing,
                    organizationName = nextOrgName,
                    today = todayResult.getOrNull() ?: current.today,
                    byWalletToday = byWalletResult.getOrNull() ?: current.byWalletToday,
                    recaudoWeek = weekResult?.getOrNull()?.total ?: current.recaudoWeek,
                    recaudoMonth = monthResult?.getOrNull()?.total ?: current.recaudoMonth,
                    recaudoAll = allResult?.getOrNull()?.total ?: current.recaudoAll,
                    // Si el GET falló no tocamos [notifications]: se retiene lo último bueno.
                    notifications = if (notifsResult.isSuccess) {
                        // A successful empty list clears the list on screen.
                        notifsResult.getOrNull().orEmpty()
                    } else {
                        current.notifications
                    },
                    isOwnerOrAdmin = nextIsOwner,
                    // En el refresh silencioso se conserva el mensaje previo.
                    errorMessage = when {
                        silent -> current.errorMessage
                        hasErrors -> "No se pudo actualizar toda la información. Desliza hacia abajo para reintentar."
                        else -> null
                    },
                    lastLoadedAt = if (loadedAnyMetric) System.currentTimeMillis() else current.lastLoadedAt,
                    voiceEnabledForOrganization = voiceResult?.getOrNull()?.enabled ?: current.voiceEnabledForOrganization,
                    subscriptionBanner = if (subscriptionResult?.isFailure == false) {
                        val resp = subscriptionResult.getOrNull()
                        val sub = resp?.subscription
                        // With no subscription in the snapshot, bannerVariant receives null status
                        // and null trialEndsAt.
                        SubscriptionRules.bannerVariant(
                            status = sub?.status,
                            trialEndsAt = sub?.trial_ends_at,
                            now = java.time.Instant.now(),
                        )
                    } else {
                        current.subscriptionBanner
                    },
                )
            }
        }
    }
}

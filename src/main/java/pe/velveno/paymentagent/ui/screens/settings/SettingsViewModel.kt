/*
 * Holds and updates the state of a settings screen: device identity, wallet accounts, subscription
 * badge, voice announcements, speaker, backend URL and the logout and stop-capturing dialogs. The
 * init block reads stored values once, publishes a first state with isLoading false, then starts
 * the identity, subscription and voice loads concurrently in viewModelScope. Every change goes
 * through _uiState.update with a copy, so concurrent loads each replace only their own fields.
 * Session data comes from userSessionStore.snapshot, and the other persisted settings come from
 * appContainer.sessionStore.
 */
package pe.velveno.paymentagent.ui.screens.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionRules
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.repository.SubscriptionRepository
import pe.velveno.paymentagent.data.repository.SubscriptionRules
import pe.velveno.paymentagent.data.repository.UserVoiceAnnouncementRepository
import pe.velveno.paymentagent.data.repository.VoiceAnnouncementRepository
import pe.velveno.paymentagent.speaker.SpeakerController
import pe.velveno.paymentagent.workers.WorkerScheduler

class SettingsViewModel : ViewModel() {
    /**
     * A getter rather than a stored field, so each access calls AppContainer.get() again.
     */
    internal val appContainer: AppContainer
        get() = AppContainer.get()

    internal val userSessionStore
        get() = appContainer.apiClientFactory.userSessionStore

    val session: StateFlow<UserSessionStore.Snapshot>
        get() = userSessionStore.snapshot

    /**
     * Both repositories are created lazily on first use, so a screen that never loads them never
     * builds them.
     */
    private val subscriptionRepository: SubscriptionRepository by lazy {
        SubscriptionRepository(appContainer.apiClientFactory)
    }
    private val userVoiceRepository: UserVoiceAnnouncementRepository by lazy {
        UserVoiceAnnouncementRepository(appContainer.apiClientFactory)
    }

    /**
     * update applies its lambda atomically and retries on contention, so parallel loads writing
     * different fields do not overwrite each other.
     */
    internal val _uiState = MutableStateFlow(SettingsUiState())
    internal val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val sessionStore = appContainer.sessionStore
            val hasDeviceToken = !sessionStore.getDeviceTokenBlocking().isNullOrBlank()
            val session = userSessionStore.snapshot.value
            // The effective mode combines the session's phone mode with whether a device token
            // exists. It decides the org voice fetch below.
            val mode = UserSessionRules.effectivePhoneMode(session.phoneMode, hasDeviceToken)
            val baseUrl = sessionStore.getBaseUrl()
            val localVoice = sessionStore.getVoiceAnnouncementsEnabled()
            // The org flag is fetched only in CAPTURE mode with no local preference. For example,
            // local null and org false shows voice off; local true skips the fetch; local and org
            // both null default to on.
            val orgVoice = if (mode == PhoneMode.CAPTURE && localVoice == null) {
                VoiceAnnouncementRepository(appContainer.apiClientFactory).fetchOrgEnabled()
            } else {
                null
            }
            _uiState.update { state ->
                state.copy(
                    baseUrl = baseUrl,
                    isLoading = false,
                    voiceAnnouncementsEnabled = localVoice ?: orgVoice ?: true,
                    voiceAnnouncementsOrgEnabled = orgVoice,
                    hasDeviceToken = hasDeviceToken,
                    deviceId = sessionStore.getDeviceIdBlocking(),
                    deviceLabel = sessionStore.getDeviceLabelBlocking(),
                    subscriptionBadge = profileBadge(session),
                )
            }
            // The three loads run in parallel and are awaited in order.
            val identity = async(block = SettingsViewModelIdentityClosure1x1(hasDeviceToken, this@SettingsViewModel))
            // Each async block is given this ViewModel. The awaits only hold the launch open until
            // all three finish.
            val subscription = async(block = SettingsViewModelSubscriptionClosure1x1(this@SettingsViewModel))
            val voice = async(block = SettingsViewModelVoiceClosure1x1(this@SettingsViewModel))
            identity.await()
            subscription.await()
            voice.await()
        }
    }

    fun refreshOnResume() {
        viewModelScope.launch {
            // Re-reads the token and device fields from the store on each resume. Unlike init, no
            // identity load is started here, only the subscription and voice blocks.
            val hasDeviceToken = !appContainer.sessionStore.getDeviceTokenBlocking().isNullOrBlank()
            _uiState.update { state ->
                state.copy(
                    hasDeviceToken = hasDeviceToken,
                    deviceId = appContainer.sessionStore.getDeviceIdBlocking(),
                    deviceLabel = appContainer.sessionStore.getDeviceLabelBlocking(),
                )
            }
            val subscription = async(block = SettingsViewModelRefreshOnResumeAClosure1x1(this@SettingsViewModel))
            val voice = async(block = SettingsViewModelRefreshOnResumeBClosure1x1(this@SettingsViewModel))
            subscription.await()
            voice.await()
        }
    }

    internal suspend fun loadDeviceIdentity() {
        // If getMe fails, the result is null and the previous device is kept at the copy below.
        val device = appContainer.deviceRepository.getMe().getOrNull()
        val refreshed = appContainer.walletAccountRepository.refresh()
        // A failed refresh falls back to cached accounts. Accounts are flagged unavailable only
        // when the refresh failed and the cache is empty: a failure with two cached accounts shows
        // those two and no flag.
        val walletAccounts = refreshed.getOrElse {
            appContainer.walletAccountRepository.getCached()
        }
        _uiState.update { state ->
            state.copy(
                device = device ?: state.device,
                walletAccounts = walletAccounts,
                walletAccountsUnavailable = refreshed.isFailure && walletAccounts.isEmpty(),
            )
        }
    }

    fun reloadWalletAccounts() {
        viewModelScope.launch {
            // Without a device token, nothing is reloaded and the state stays as it is.
            if (_uiState.value.hasDeviceToken) {
                loadDeviceIdentity()
            }
        }
    }

    /**
     * The profile carries only a status, so trialEndsAt is passed as null. With no profile there
     * is no badge.
     */
    private fun profileBadge(session: UserSessionStore.Snapshot): SubscriptionRules.Badge? {
        val profile = session.profile ?: return null
        return SubscriptionRules.badge(
            status = profile.subscriptionStatus,
            trialEndsAt = null,
            now = Instant.now(),
        )
    }

    internal suspend fun loadSubscriptionBadge() {
        val session = userSessionStore.snapshot.value
        // Without a user session, no network call is made and the badge comes from the cached
        // profile. On a refresh failure, the existing badge stays unchanged.
        if (!session.hasUserSession) {
            _uiState.update { it.copy(subscriptionBadge = profileBadge(session)) }
            return
        }
        subscriptionRepository.refresh()
            .onSuccess { info ->
                val badge = SubscriptionRules.badge(
                    status = info.subscription?.status,
                    trialEndsAt = info.subscription?.trial_ends_at,
                    now = Instant.now(),
                )
                _uiState.update { it.copy(subscriptionBadge = badge) }
            }
    }

    internal suspend fun loadOrgVoice() {
        // Without a user session, the org voice line is marked unavailable at once.
        if (!userSessionStore.snapshot.value.hasUserSession) {
            _uiState.update { it.copy(orgVoice = OrgVoiceLine.Unavailable) }
            return
        }
        userVoiceRepository.getSettings()
            .onSuccess { info ->
                _uiState.update {
                    it.copy(
                        orgVoice = OrgVoiceLine.Loaded(
                            text = SettingsRules.voiceLine(info),
                            enabled = info.enabled,
                        ),
                    )
                }
            }
            .onFailure {
                // A failure downgrades to Unavailable only if nothing has loaded yet, so a
                // previously loaded line survives a later failed refresh.
                _uiState.update { state ->
                    if (state.orgVoice is OrgVoiceLine.Loaded) {
                        state
                    } else {
                        state.copy(orgVoice = OrgVoiceLine.Unavailable)
                    }
                }
            }
    }

    fun onVoiceAnnouncementsToggle(enabled: Boolean) {
        // The org flag is cleared because the local choice now overrides it. The UI updates at
        // once and persisting happens afterwards in a coroutine.
        _uiState.update {
            it.copy(
                voiceAnnouncementsEnabled = enabled,
                voiceAnnouncementsOrgEnabled = null,
            )
        }
        viewModelScope.launch { appContainer.sessionStore.setVoiceAnnouncementsEnabled(enabled) }
    }

    /**
     * The preference is written before the speaker is started or stopped, and this UI state is not
     * touched. The application context is passed so the controller does not receive the screen's
     * context.
     */
    fun onSpeakerToggle(context: Context, enabled: Boolean) {
        userSessionStore.setSpeakerEnabled(enabled)
        if (enabled) {
            SpeakerController.ensureRunning(context.applicationContext)
        } else {
            SpeakerController.stop(context.applicationContext)
        }
    }

    fun setAutostartReviewed(reviewed: Boolean) {
        userSessionStore.setAutostartReviewed(reviewed)
    }

    fun onAdvancedModeToggle(enabled: Boolean) {
        // Switching the mode clears any validation error and saved confirmation. Turning it off
        // also restores the stored URL, discarding unsaved edits.
        _uiState.update { it.copy(advancedMode = enabled, validationError = null, savedConfirmation = false) }
        // Al ocultar (enabled=false), revertimos la vista a la URL persistida.
        if (!enabled) {
            viewModelScope.launch {
                val baseUrl = appContainer.sessionStore.getBaseUrl()
                _uiState.update { it.copy(baseUrl = baseUrl) }
            }
        }
    }

    fun onBaseUrlChange(value: String) {
        _uiState.update { it.copy(baseUrl = value, validationError = null, savedConfirmation = false) }
    }

    fun saveBaseUrl(context: Context) {
        // The trimmed value is validated and saved, but the text field keeps what the user typed.
        val value = _uiState.value.baseUrl.trim()
        if (value.isBlank()) {
            _uiState.update { it.copy(validationError = "La URL no puede estar vacía.") }
            return
        }

        val uri = runCatching { URI(value) }.getOrNull()
        if (uri == null || (uri.scheme != "http" && uri.scheme != "https") || uri.host.isNullOrBlank()) {
            _uiState.update {
                it.copy(validationError = "Ingresa una URL válida, por ejemplo http://localhost:8110/api/v1/")
            }
            return
        }

        _uiState.update { it.copy(isSaving = true, validationError = null) }
        viewModelScope.launch {
            val sessionStore = appContainer.sessionStore
            sessionStore.setBaseUrl(value)
            // The URL is persisted first, then the client factory is invalidated, then the speaker
            // is stopped and started again. Confirmation is shown only after all of these steps.
            appContainer.apiClientFactory.invalidate()
            SpeakerController.stop(context.applicationContext)
            SpeakerController.ensureRunning(context.applicationContext)
            _uiState.update { it.copy(isSaving = false, savedConfirmation = true) }
        }
    }

    fun openAddWalletAccount() {
        _uiState.update { it.copy(showAddWalletAccount = true) }
    }

    fun closeAddWalletAccount() {
        _uiState.update { it.copy(showAddWalletAccount = false) }
    }

    fun requestLogout() {
        _uiState.update { it.copy(dialog = SettingsDialog.LOGOUT) }
    }

    fun requestStopCapturing() {
        _uiState.update { it.copy(dialog = SettingsDialog.STOP_CAPTURING) }
    }

    fun dismissDialog() {
        _uiState.update { it.copy(dialog = null) }
    }

    fun confirmLogout(context: Context, onLoggedOut: () -> Unit) {
        // The isSigningOut flag makes repeated taps no-ops while a logout is in progress.
        if (_uiState.value.isSigningOut) return
        _uiState.update { it.copy(isSigningOut = true) }
        viewModelScope.launch {
            appContainer.authRepository.logout()
            SpeakerController.stop(context.applicationContext)
            WorkerScheduler.cancelSpeakerMonitor(context.applicationContext)
            _uiState.update { it.copy(dialog = null, isSigningOut = false) }
            // The callback runs last, after logout, speaker stop and monitor cancellation, with
            // the dialog already cleared.
            onLoggedOut()
        }
    }

    fun confirmStopCapturing(
        context: Context,
        onStoppedCapturing: (String?) -> Unit,
    ) {
        // The work runs in viewModelScope with this ViewModel, the context and the callback, which
        // receives a nullable String.
        viewModelScope.launch(
            block = SettingsViewModelConfirmStopCapturingClosure(context, this, onStoppedCapturing),
        )
    }

    private companion object {
        const val TAG = "SettingsViewModel"
    }
}

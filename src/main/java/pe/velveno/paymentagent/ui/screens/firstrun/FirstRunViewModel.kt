package pe.velveno.paymentagent.ui.screens.firstrun

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.BuildConfig
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.repository.DeviceRepository
import pe.velveno.paymentagent.workers.WorkerScheduler
import retrofit2.HttpException

/**
 * State holder for the first-run screen: the paired-device check, pairing, the org device
 * lookup and the permission-step flags. Dependencies are resolved through [AppContainer].
 */
class FirstRunViewModel : ViewModel() {

    /**
     * This initializer runs before the properties below are declared, but those are getters with
     * no backing field, so the call is valid here. runCatching falls back to false if the
     * container or store cannot be read yet.
     */
    private val _uiState = MutableStateFlow(
        FirstRunUiState(
            autostartReviewed = runCatching { userSessionStore.isAutostartReviewed }.getOrDefault(false),
        ),
    )
    val uiState: StateFlow<FirstRunUiState> = _uiState.asStateFlow()

    /**
     * Resolved on every access rather than cached, so each use sees the container as it is at that
     * moment.
     */
    private val appContainer get() = AppContainer.get()
    private val userSessionStore get() = appContainer.apiClientFactory.userSessionStore

    /** The signed-in user's profile, or null. */
    val profile: UserSessionStore.Profile? get() = userSessionStore.profile

    /**
     * Set before any coroutine launches, so a repeated call returns at once even while the first
     * check is still in flight. Only a new ViewModel resets them.
     */
    private var pairedCheckStarted = false
    private var orgDevicesCheckStarted = false

    /**
     * Verifies the persisted device token against the backend once per ViewModel: a 401/403
     * marks it revoked, any other failure marks it unreachable. A device that belongs to
     * another organization is unpaired through the stop-capture cleanup.
     */
    fun loadPairedDevice(context: Context) {
        if (pairedCheckStarted) return
        pairedCheckStarted = true
        // Read on the calling thread before the network call, so the stored label can be shown
        // while the check is pending.
        _uiState.update { it.copy(storedDeviceLabel = appContainer.sessionStore.getDeviceLabelBlocking()) }
        viewModelScope.launch {
            val result = appContainer.deviceRepository.getMe()
            val device = result.getOrNull()
            if (device == null) {
                val code = (result.exceptionOrNull() as? HttpException)?.code()
                // A failure that is not an HttpException has a null code and counts as
                // UNREACHABLE, as does a success that carries no device.
                val check = if (code == 401 || code == 403) PairedDeviceCheck.REVOKED else PairedDeviceCheck.UNREACHABLE
                _uiState.update { it.copy(pairedCheck = check) }
                return@launch
            }
            if (!FirstRunRules.belongsToAnotherOrganization(device.organization_id, profile?.organizationId)) {
                _uiState.update { it.copy(pairedCheck = PairedDeviceCheck.VERIFIED, pairedDevice = device) }
                return@launch
            }
            Log.i(TAG, "Device token belongs to another organization; unpairing this phone")
            // The cleanup finishes before the flag is published, so the UI never sees
            // unlinkedFromOtherOrganization while the credentials still exist. The device is kept
            // in state so the UI can still show which one was unlinked.
            stopCapturingInternal(context.applicationContext)
            _uiState.update {
                it.copy(
                    pairedCheck = PairedDeviceCheck.VERIFIED,
                    pairedDevice = device,
                    unlinkedFromOtherOrganization = true,
                )
            }
        }
    }

    /**
     * Runs the stop-capture cleanup, ignoring further calls while one is in progress, then
     * passes the user's role (empty when unknown) to [onDone].
     */
    fun stopCapturing(context: android.content.Context, onDone: (role: String) -> Unit) {
        if (_uiState.value.isStoppingCapture) return  // double-tap guard: the cleanup is a sequence
        _uiState.update { it.copy(isStoppingCapture = true) }
        viewModelScope.launch {
            // The flag is cleared before onDone, so a screen reached through the callback sees no
            // stop in progress.
            stopCapturingInternal(context.applicationContext)
            _uiState.update { it.copy(isStoppingCapture = false) }
            onDone(profile?.role.orEmpty())
        }
    }

    /**
     * The shared stop-capture cleanup: wipe the device credentials, signal the listener service
     * to stop, cancel the capture workers, and clear the saved phone mode.
     */
    private suspend fun stopCapturingInternal(appContext: Context) {
        // Only the service signal and the worker cancel are wrapped. A failure in either is logged
        // and the remaining steps still run.
        appContainer.sessionStore.clearDeviceCredentials()
        // Ask the running listener service to stop.
        runCatching {
            appContext.startService(
                android.content.Intent(
                    appContext,
                    pe.velveno.paymentagent.notifications.listener.VelveNoNotificationListenerService::class.java,
                ).setAction("pe.velveno.paymentagent.action.STOP_LISTENER"),
            )
        }.onFailure { android.util.Log.w(TAG, "Could not signal the listener to stop", it) }
        runCatching { WorkerScheduler.cancelCaptureWorkers(appContext) }
            .onFailure { android.util.Log.w(TAG, "Could not cancel capture workers", it) }
        // Clearing the saved mode means the next plain launch shows the mode picker.
        userSessionStore.setPhoneMode(null)
    }

    /** Updates the label draft and clears any pairing error. */
    fun onDeviceLabelChange(value: String) {
        // Editing the draft removes a stale error without waiting for the next attempt.
        _uiState.update { it.copy(deviceLabel = value, pairingError = null) }
    }

    fun loadOrgDevices() {
        if (orgDevicesCheckStarted) return
        orgDevicesCheckStarted = true
        // Stays true until the fetch settles, whether it succeeds or fails.
        _uiState.update { it.copy(isCheckingOrgDevices = true) }
        viewModelScope.launch {
            // Best-effort: a failed fetch is passed on as a missing device list.
            val devices = appContainer.deviceRepository.listDevices().getOrNull()
            _uiState.update {
                it.copy(orgHasCapturer = FirstRunRules.orgHasCapturer(devices), isCheckingOrgDevices = false)
            }
        }
    }

    /**
     * Registers this phone under the trimmed label. Success calls [onPaired]; a subscription
     * block refreshes the profile and passes the blocked status to [onSubscriptionBlocked];
     * other failures show an inline error.
     */
    fun pair(
        deviceFingerprint: String?,
        onPaired: () -> Unit,
        onSubscriptionBlocked: (String) -> Unit,
    ) {
        val snapshot = _uiState.value
        // Ignores taps while a registration is running, so only one request is sent at a time.
        if (snapshot.isPairing) return
        // Trimmed before validation so surrounding whitespace is not part of the name.
        val label = snapshot.deviceLabel.trim()
        if (!FirstRunRules.isValidDeviceLabel(label)) {
            _uiState.update {
                it.copy(pairingError = "Escribe un nombre para este teléfono (máximo 100 caracteres).")
            }
            return
        }
        // The previous error is cleared as soon as a new attempt starts.
        _uiState.update { it.copy(isPairing = true, pairingError = null) }
        viewModelScope.launch {
            val outcome = appContainer.deviceRepository.registerDevice(
                deviceName = label,
                appVersion = BuildConfig.VERSION_NAME,
                osVersion = Build.VERSION.RELEASE,
                deviceFingerprint = deviceFingerprint,
            )
            when (outcome) {
                is DeviceRepository.RegisterOutcome.Success -> {
                    // Pairing is marked idle before the callback, so navigation triggered by it
                    // sees a settled state.
                    _uiState.update { it.copy(isPairing = false) }
                    onPaired()
                }
                DeviceRepository.RegisterOutcome.RateLimited ->
                    _uiState.update {
                        it.copy(
                            isPairing = false,
                            pairingError = FirstRunRules.RATE_LIMIT_MESSAGE,
                        )
                    }
                is DeviceRepository.RegisterOutcome.ValidationError ->
                    _uiState.update {
                        it.copy(
                            isPairing = false,
                            pairingError = "El servidor no aceptó el nombre del dispositivo. Revísalo e inténtalo de nuevo.",
                        )
                    }
                is DeviceRepository.RegisterOutcome.NetworkError -> {
                    // An expired session gets a re-login hint instead of the generic connection message.
                    val userMessage =
                        if (userSessionStore.snapshot.value.isSessionExpired()) {
                            FirstRunRules.SESSION_EXPIRED_MESSAGE
                        } else {
                            FirstRunRules.NETWORK_MESSAGE
                        }
                    _uiState.update {
                        it.copy(
                            isPairing = false,
                            pairingError = userMessage,
                        )
                    }
                }
                DeviceRepository.RegisterOutcome.SubscriptionRequired -> {
                    // Refresh the profile first so the blocked status reflects the server's view.
                    runCatching { appContainer.authRepository.refreshMe() }
                    val status = FirstRunRules.blockedStatus(profile?.subscriptionStatus)
                    _uiState.update { it.copy(isPairing = false) }
                    onSubscriptionBlocked(status)
                }
            }
        }
    }

    /** Records that the post-notifications permission has been requested. */
    fun onPostNotificationsAsked() {
        _uiState.update { it.copy(postNotificationsAsked = true) }
    }

    /** Marks an autostart target launched so it is not reopened. */
    fun markAutoLaunched(index: Int) {
        _uiState.update { it.copy(autoLaunched = it.autoLaunched + index) }
    }

    /** Persists the autostart-reviewed flag and mirrors it in the UI state. */
    fun setAutostartReviewed(reviewed: Boolean) {
        // Written to the store first, so the UI flag never claims more than was saved.
        userSessionStore.setAutostartReviewed(reviewed)
        _uiState.update { it.copy(autostartReviewed = reviewed) }
    }

    private companion object {
        const val TAG = "FirstRunViewModel"
    }
}

package pe.velveno.paymentagent.ui.screens.settings

import android.content.Context
import android.content.Intent
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import pe.velveno.paymentagent.notifications.listener.VelveNoNotificationListenerService
import pe.velveno.paymentagent.workers.WorkerScheduler

/**
 * Stops capture on this phone: clears credentials, stops the listener and workers, resets phone
 * mode and UI state, then calls back.
 */
internal class SettingsViewModelConfirmStopCapturingClosure(
    private val context: Context,
    private val model: SettingsViewModel,
    private val onStoppedCapturing: (String?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val appContext = context.applicationContext
        // Read before anything is cleared; null when no profile is loaded, and passed to the
        // callback as is.
        val role = model.userSessionStore.profile?.role

        // 1. Clear the device credentials so the listener service finds nothing & ignores notifications.
        model.appContainer.sessionStore.clearDeviceCredentials()
        // 2. Signal the running listener service to stop.
        try {
            val stopIntent = Intent(appContext, VelveNoNotificationListenerService::class.java)
            stopIntent.action = "pe.velveno.paymentagent.action.STOP_LISTENER"
            // A failure here is only logged, so the remaining steps still run.
            appContext.startService(stopIntent)
        } catch (e: Exception) {
            Log.w("SettingsViewModel", "Could not signal the listener to stop; it will find no credentials anyway", e)
        }
        // 3. Stop the background capture workers.
        WorkerScheduler.cancelCaptureWorkers(appContext)
        // 4. Clear the saved phone mode (capture or speaker).
        model.userSessionStore.setPhoneMode(null)
        // 5. Refresh local UI state so the device gate re-renders immediately.
        model._uiState.update {
            it.copy(
                hasDeviceToken = false,
                device = null,
                deviceId = null,
                deviceLabel = null,
                walletAccounts = emptyList(),
            )
        }
        // Runs last, after the UI state has been reset.
        onStoppedCapturing(role)
    }
}

/*
 * Runs a periodic check that keeps payment capture alive, choosing a path from the current session
 * snapshot's phone mode. In speaker mode it asks the speaker controller to start when the speaker
 * should run and its status is not Active. In any other mode it restarts the listener service when
 * listener access is granted, then refreshes wallet accounts.
 */
package pe.velveno.paymentagent.workers

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.notifications.listener.VelveNoNotificationListenerService
import pe.velveno.paymentagent.speaker.SpeakerController
import pe.velveno.paymentagent.speaker.SpeakerState

/**
 * Periodic health check:
 *   - if [pe.velveno.paymentagent.data.local.PhoneMode.SPEAKER] is on and the
 *     speaker should run but is not active, re-request a start via
 *     [pe.velveno.paymentagent.speaker.SpeakerController].
 *   - otherwise, if listener access is present, restart our listener service
 *     and refresh the wallet list.
 */
class ServiceMonitorWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val session = UserSessionStore.get(applicationContext).snapshot.value
            if (session.phoneMode == PhoneMode.SPEAKER) {
                monitorSpeaker(session)
                Result.success()
            } else {
                if (isNotificationListenerAccessGranted()) {
                    restartListenerService()
                }
                // The refresh runs whether or not access was granted, and runCatching keeps a
                // refresh failure from turning the run into a retry.
                runCatching { AppContainer.get().walletAccountRepository.refresh() }
                Result.success()
            }
        } catch (_: Exception) {
            // Any exception not caught below, such as from reading the session or checking speaker
            // state, makes WorkManager retry the work.
            Result.retry()
        }
    }

    private fun monitorSpeaker(session: UserSessionStore.Snapshot) {
        if (!SpeakerController.shouldRun(session)) return
        // Any Active status means nothing needs doing; every other status falls through to the
        // start request.
        if (SpeakerState.status.value is SpeakerState.Status.Active) return
        // Speaker should be running but isn't — request a restart.
        SpeakerController.requestStartFromBackground(applicationContext)
    }

    private fun isNotificationListenerAccessGranted(): Boolean {
        val pkg = applicationContext.packageName
        val flat = Settings.Secure.getString(
            applicationContext.contentResolver,
            "enabled_notification_listeners",
        ) ?: return false
        // This is a plain substring match of the package name against the whole stored setting.
        return flat.contains(pkg)
    }

    private fun restartListenerService() {
        val intent = Intent(applicationContext, VelveNoNotificationListenerService::class.java).apply {
            action = ACTION_START_LISTENER
        }
        try {
            // The start action is sent as a foreground-service start, and a refused start is
            // swallowed so the run still ends in success.
            applicationContext.startForegroundService(intent)
        } catch (_: Exception) {
            // Start refused; ignored.
        }
    }

    private companion object {
        const val ACTION_START_LISTENER = "pe.velveno.paymentagent.action.START_LISTENER"
    }
}

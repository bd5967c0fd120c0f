package pe.velveno.paymentagent.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.notifications.listener.VelveNoNotificationListenerService
import pe.velveno.paymentagent.speaker.SpeakerController
import pe.velveno.paymentagent.workers.WorkerScheduler

/**
 * Restarts background work after the phone reboots or the app is updated.
 *
 * BOOT_COMPLETED fires after a reboot; QUICKBOOT_POWERON covers quick-boot
 * paths on some devices; MY_PACKAGE_REPLACED fires after an app update. We kick
 * WorkerScheduler directly and try to start the listener service; a refused
 * foreground-service start is silently ignored.
 */
class BootRestartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Any other action falls through the when and is ignored.
            Intent.ACTION_BOOT_COMPLETED, ACTION_QUICKBOOT_POWERON, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Workers and the service get the application context, not the receiver's
                // short-lived one.
                val appContext = context.applicationContext
                // Must run before AppContainer.get() below, because after a reboot or an update
                // this receiver can be the first code to run in a fresh process.
                AppContainer.init(appContext)
                // SPEAKER mode: a Dedicated Speaker is an OS kiosk and must
                // come back after an unattended reboot WITHOUT anyone pressing
                // Start. Re-enqueue the monitor and request the foreground
                // service from the background — a boot broadcast is one of the
                // few sanctioned entry points for that. No device token check
                // here: the phone was already designated a speaker.
                val modeStore = UserSessionStore.get(appContext)
                if (modeStore.phoneMode == PhoneMode.SPEAKER) {
                    WorkerScheduler.scheduleSpeakerMonitor(appContext)
                    SpeakerController.requestStartFromBackground(appContext)
                    // Returning here means a speaker phone never schedules the listener workers or
                    // starts the listener service.
                    return
                }
                // LISTENER mode: only act if there is a credential to sync
                // with. On a brand-new phone nothing is enqueued until the
                // user links a device.
                val token = AppContainer.get().sessionStore.getDeviceTokenBlocking()
                // A null or whitespace-only token counts as no credential, so a phone that was
                // never linked schedules nothing after boot.
                if (!token.isNullOrBlank()) {
                    WorkerScheduler.scheduleAll(appContext)
                    startListenerService(appContext)
                }
            }
        }
    }

    private fun startListenerService(context: Context) {
        val intent = Intent(context, VelveNoNotificationListenerService::class.java)
            .setAction(ACTION_START_LISTENER)
        try {
            context.startForegroundService(intent)
        } catch (_: Exception) {
            // Background-start limits can throw (ForegroundServiceStartNotAllowed).
            // Swallow it: this start is best-effort.
        }
    }

    private companion object {
        const val ACTION_START_LISTENER = "pe.velveno.paymentagent.action.START_LISTENER"
        // Quick-boot broadcast action (not a public SDK constant):
        const val ACTION_QUICKBOOT_POWERON = "android.intent.action.QUICKBOOT_POWERON"
    }
}

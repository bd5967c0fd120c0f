/*
 * Sets up the process when the app starts: it initializes AppContainer, creates the three
 * notification channels and schedules background work according to the stored device token and the
 * phone mode. Periodic workers are scheduled only when a non-blank device token exists, and the
 * speaker monitor only when the local preference is SPEAKER. An activity-lifecycle counter then
 * treats each change from zero to one started activity as entering the foreground. On that change
 * it restarts the speaker and reports presence.
 */
package pe.velveno.paymentagent

import android.app.Activity
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.Constants
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.speaker.SpeakerController
import pe.velveno.paymentagent.workers.WorkerScheduler

class VelveNoApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must run first, because every AppContainer.get() below, including those in the lifecycle
        // callbacks, depends on it.
        AppContainer.init(this)
        createNotificationChannels()

        /* Los workers periódicos solo se programan con un token de dispositivo guardado. */
        val deviceToken = AppContainer.get().sessionStore.getDeviceTokenBlocking()
        if (!deviceToken.isNullOrBlank()) {
            WorkerScheduler.scheduleAll(this)
        }
        /* Speaker: monitor que vigila el motor del vocero. */
        if (isSpeakerPhone()) {
            WorkerScheduler.scheduleSpeakerMonitor(this)
        }
        watchForForeground()
    }

    /** Modo del teléfono según su preferencia local. */
    private fun isSpeakerPhone(): Boolean =
        UserSessionStore.get(this).phoneMode == PhoneMode.SPEAKER

    /**
     * Al entrar la app a primer plano (primera Activity iniciada) re-arranca el vocero si es
     * speaker y, con token de dispositivo, reporta presencia de inmediato.
     */
    private fun watchForForeground() {
        registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                // Number of activities currently started; only the step from 0 to 1 counts as
                // entering the foreground.
                private var started = 0

                override fun onActivityStarted(activity: Activity) {
                    // Example: A starts (1) and triggers; B starts while A is visible (2) and
                    // returns early; once both stop the count is 0, so the next start triggers
                    // again.
                    started++
                    if (started > 1) return
                    if (isSpeakerPhone()) {
                        SpeakerController.ensureRunning(this@VelveNoApplication)
                    }
                    // The speaker restart above does not need a token, so this check comes after
                    // it and only gates the presence report.
                    if (AppContainer.get().sessionStore.getDeviceTokenBlocking().isNullOrBlank()) return
                    WorkerScheduler.reportInNow(this@VelveNoApplication)
                }

                override fun onActivityStopped(activity: Activity) {
                    // Keeps the count from going below zero when a stop has no matching counted
                    // start.
                    if (started > 0) started--
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
                override fun onActivityResumed(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }

    private fun createNotificationChannels() {
        val manager = getSystemService(NotificationManager::class.java)!!
        // If a channel ID already exists, Android updates its name and description but keeps the
        // importance it was first created with.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    Constants.CHANNEL_ID_FOREGROUND,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = getString(R.string.listener_channel_description)
                    setShowBadge(false)
                },
                NotificationChannel(
                    Constants.CHANNEL_ID_INGEST_RESULT,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
                /* Canal del vocero: importancia baja y sin insignia. */
                NotificationChannel(
                    Constants.CHANNEL_ID_SPEAKER,
                    getString(R.string.speaker_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = getString(R.string.speaker_channel_description)
                    setShowBadge(false)
                },
            ),
        )
    }
}

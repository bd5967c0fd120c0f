package pe.velveno.paymentagent.speaker

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import pe.velveno.paymentagent.MainActivity
import pe.velveno.paymentagent.R
import pe.velveno.paymentagent.core.Constants
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore

/**
 * Starts or stops [SpeakerService] depending on the active session: the
 * service only runs when the phone is in speaker mode, the speaker is enabled
 * and a user session exists.
 */
object SpeakerController {

    private const val TAG = "SpeakerController"
    private const val REARM_NOTIFICATION_ID = Constants.NOTIFICATION_ID_SPEAKER_REARM

    /** Pure policy: does [snapshot] call for a live voice? */
    fun shouldRun(snapshot: UserSessionStore.Snapshot): Boolean =
        snapshot.phoneMode == PhoneMode.SPEAKER &&
            snapshot.speakerEnabled &&
            snapshot.hasUserSession

    /** Reconcile the service against [context]'s active session. */
    fun ensureRunning(context: Context) {
        val session = UserSessionStore.get(context).snapshot.value
        if (shouldRun(session)) start(context) else stop(context)
    }

    /** Start the service; if the start is refused as a background start, post the re-arm notice. */
    fun start(context: Context) {
        // The application context is held so that the service start and the notice do not depend
        // on the caller's own context.
        val app = context.applicationContext
        try {
            ContextCompat.startForegroundService(app, startIntent(app))
        } catch (e: Exception) {
            Log.w(TAG, "Could not start SpeakerService", e)
            // Only a refused background start posts the re-arm notice; any other failure is just
            // logged.
            if (isBackgroundStartRefusal(e)) postRearmNotification(app)
        }
    }

    /** Park the service and dismiss any pending re-arm notice. */
    fun stop(context: Context) {
        val app = context.applicationContext
        runCatching { app.stopService(Intent(app, SpeakerService::class.java)) }
            .onFailure { Log.w(TAG, "Could not stop SpeakerService", it) }
        // This runs even when stopService fails, so a stale re-arm notice never outlives a
        // deliberate stop.
        cancelRearmNotification(app)
    }

    /**
     * Start the service from background code, but only when [shouldRun] allows
     * it for the current session. If the start fails, the re-arm notice is
     * posted so the person can reopen the app.
     */
    fun requestStartFromBackground(context: Context) {
        val app = context.applicationContext
        // When the session no longer calls for a voice, this returns quietly, with neither a start
        // nor a notice.
        if (!shouldRun(UserSessionStore.get(app).snapshot.value)) return
        try {
            ContextCompat.startForegroundService(app, startIntent(app))
        } catch (e: Exception) {
            Log.w(TAG, "Background start of SpeakerService refused; asking the person to reopen the app", e)
            // Unlike start(), every failure here posts the notice, not just a recognised
            // background refusal.
            postRearmNotification(app)
        }
    }

    /** Tell the operator that the voice is parked; tapping opens [MainActivity]. */
    fun postRearmNotification(context: Context) {
        val app = context.applicationContext
        val nm = NotificationManagerCompat.from(app)
        if (!nm.areNotificationsEnabled()) {
            Log.w(TAG, "Notifications are blocked; the rearm notice cannot be shown")
            return
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post.
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        val tap = PendingIntent.getActivity(
            app,
            0,
            Intent(app, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(app, Constants.CHANNEL_ID_SPEAKER)
            .setContentTitle(app.getString(R.string.speaker_rearm_title))
            .setContentText(app.getString(R.string.speaker_rearm_text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(app.getString(R.string.speaker_rearm_text)))
            .setSmallIcon(R.drawable.ic_stat_velveno)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        try {
            // A fixed id means repeated posts replace one notice instead of stacking. With
            // setOnlyAlertOnce, a repost updates it silently.
            nm.notify(REARM_NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted; the rearm notice cannot be shown", e)
        }
    }

    /** Cancels the re-arm notice; failures are ignored. */
    fun cancelRearmNotification(context: Context) {
        runCatching { NotificationManagerCompat.from(context.applicationContext).cancel(REARM_NOTIFICATION_ID) }
    }

    private fun startIntent(context: Context): Intent =
        Intent(context, SpeakerService::class.java).setAction(Constants.ACTION_START_SPEAKER)

    /**
     * The SDK check guards the type test, since that exception class only exists from API 31.
     * IllegalStateException counts as a refusal on every version.
     */
    private fun isBackgroundStartRefusal(error: Exception): Boolean =
        (Build.VERSION.SDK_INT >= 31 && error is ForegroundServiceStartNotAllowedException) ||
            error is IllegalStateException
}

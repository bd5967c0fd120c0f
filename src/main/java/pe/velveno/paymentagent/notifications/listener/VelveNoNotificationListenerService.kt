/*
 * Each posted notification is handled in its own coroutine. It is matched by package against the
 * cached wallet accounts and parsed, and its fields become the input of a uniquely named
 * NotificationIngestWorker request. Connect and disconnect callbacks update a flag in the session
 * store.
 */
package pe.velveno.paymentagent.notifications.listener

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.R
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.Constants
import pe.velveno.paymentagent.notifications.model.CapturedNotification
import pe.velveno.paymentagent.notifications.parser.ParserRegistry
import pe.velveno.paymentagent.workers.NotificationIngestWorker

/**
 * Lee las notificaciones de pago de las billeteras (Yape, Plin…) de este teléfono y encola su envío
 * al servidor ([NotificationIngestWorker]). El sistema lo enlaza mientras VelveNo tenga acceso a
 * las notificaciones; START_LISTENER además lo pone en primer plano y STOP_LISTENER lo saca.
 */
class VelveNoNotificationListenerService : NotificationListenerService() {

    /**
     * SupervisorJob stops one failed coroutine from cancelling the scope and every later capture.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_LISTENER -> startForeground(NOTIFICATION_ID, foregroundNotification())
            ACTION_STOP_LISTENER -> {
                // STOP_FOREGROUND_REMOVE also removes the foreground notification before the
                // service stops itself.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // If the process is killed, the system does not restart the service to redeliver this
        // command.
        return START_NOT_STICKY
    }

    override fun onListenerConnected() {
        // Mirrors the system's connect and disconnect callbacks into the session store's
        // listener-connected flag.
        scope.launch { AppContainer.get().sessionStore.setListenerConnected(true) }
    }

    override fun onListenerDisconnected() {
        scope.launch { AppContainer.get().sessionStore.setListenerConnected(false) }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Exceptions are logged here rather than reaching the scope, so a bad notification loses
        // only itself.
        scope.launch { runCatching { capture(sbn) }.onFailure { Log.w(TAG, "Capture failed", it) } }
    }

    /** Notificación de una billetera con cuenta en este teléfono → envío encolado. */
    private suspend fun capture(sbn: StatusBarNotification) {
        val container = AppContainer.get()
        // Sin credenciales de dispositivo (teléfono no vinculado o captura detenida) no se captura.
        if (container.sessionStore.getDeviceTokenBlocking().isNullOrBlank()) return
        // Only the first cached account whose package matches counts. getCached reads the disk
        // cache when memory is empty.
        val account = container.walletAccountRepository.getCached()
            .firstOrNull { it.android_package_name == sbn.packageName } ?: return
        val extras = sbn.notification.extras
        val rawTitle = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        // The expanded text is preferred over the one-line text; if both are missing, the result
        // is an empty string.
        val rawText = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString().orEmpty()
        // The account's expected title and template drive the parse; a null result queues nothing.
        val parsed = ParserRegistry.parse(account.notification_title, account.notification_template, rawTitle, rawText)
            ?: return
        // localId joins the notification key with postTime, so a second delivery of one posting
        // keeps the same id, while a later repost under the same key gets a new one.
        val captured = CapturedNotification(
            deviceWalletAccountId = account.id,
            amountRaw = parsed.amountRaw,
            payerName = parsed.payerName,
            rawTitle = rawTitle,
            rawText = rawText,
            capturedAtIso = OffsetDateTime.ofInstant(Instant.ofEpochMilli(sbn.postTime), ZoneId.systemDefault()).toString(),
            localId = "${sbn.key}|${sbn.postTime}",
        )
        Log.i(TAG, "Captured ${account.wallet_provider_code} payment; enqueuing ingest")
        enqueueIngest(captured)
    }

    /**
     * localId only names the unique work and is not passed to the worker. KEEP drops the new
     * request only while earlier work under that name is unfinished.
     */
    private fun enqueueIngest(captured: CapturedNotification) {
        val request = OneTimeWorkRequestBuilder<NotificationIngestWorker>()
            .setInputData(
                workDataOf(
                    Constants.KEY_DEVICE_WALLET_ACCOUNT_ID to captured.deviceWalletAccountId,
                    Constants.KEY_AMOUNT_RAW to captured.amountRaw,
                    Constants.KEY_PAYER_NAME to captured.payerName,
                    Constants.KEY_RAW_TITLE to captured.rawTitle,
                    Constants.KEY_RAW_TEXT to captured.rawText,
                    Constants.KEY_CAPTURED_AT_ISO to captured.capturedAtIso,
                ),
            )
            .build()
        // Una misma notificación entregada dos veces se encola una sola vez.
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(captured.localId, ExistingWorkPolicy.KEEP, request)
    }

    private fun foregroundNotification(): Notification {
        // If the package has no launcher activity, the notification gets no tap action;
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(this, Constants.CHANNEL_ID_FOREGROUND)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.listener_notification_text))
            .setSmallIcon(R.drawable.ic_stat_velveno)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val TAG = "NotificationListener"
        const val NOTIFICATION_ID = 4001
        const val ACTION_START_LISTENER = "pe.velveno.paymentagent.action.START_LISTENER"
        const val ACTION_STOP_LISTENER = "pe.velveno.paymentagent.action.STOP_LISTENER"
    }
}

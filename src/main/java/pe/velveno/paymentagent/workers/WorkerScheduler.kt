package pe.velveno.paymentagent.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import pe.velveno.paymentagent.core.Constants
import java.util.concurrent.TimeUnit

/** Programa y cancela los trabajos de fondo: latido (presencia) y vigilancia del listener o del vocero. */
object WorkerScheduler {

    /**
     * Only the heartbeat needs a network. The monitors carry no network constraint, so they also
     * run offline.
     */
    private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Teléfono de captura: latido periódico y vigilancia del listener. */
    fun scheduleAll(context: Context) {
        val wm = WorkManager.getInstance(context)
        // KEEP leaves an existing chain untouched, so repeated calls never reset its 15-minute
        // period. That is also WorkManager's minimum periodic interval.
        wm.enqueueUniquePeriodicWork(
            Constants.WORK_NAME_HEARTBEAT,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<HeartbeatWorker>(15, TimeUnit.MINUTES).setConstraints(online).build(),
        )
        wm.enqueueUniquePeriodicWork(
            Constants.WORK_NAME_SERVICE_MONITOR,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ServiceMonitorWorker>(15, TimeUnit.MINUTES).build(),
        )
    }

    /** Reporta presencia ya (un latido único), sin esperar al periódico. */
    fun reportInNow(context: Context) {
        // REPLACE cancels a still-pending request, so repeated calls leave at most one one-shot
        // heartbeat queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
            Constants.WORK_NAME_HEARTBEAT_NOW,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<HeartbeatWorker>().setConstraints(online).build(),
        )
    }

    /** Teléfono vocero: vigilancia periódica que re-arranca el servicio del vocero. */
    fun scheduleSpeakerMonitor(context: Context) {
        // This uses the same worker class as the capture monitor under its own unique name, so it
        // can be cancelled without touching capture work.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            Constants.WORK_NAME_SPEAKER_MONITOR,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ServiceMonitorWorker>(15, TimeUnit.MINUTES).build(),
        )
    }

    fun cancelSpeakerMonitor(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(Constants.WORK_NAME_SPEAKER_MONITOR)
    }

    /** El teléfono deja de capturar: sin latidos ni vigilancia del listener. */
    fun cancelCaptureWorkers(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(Constants.WORK_NAME_HEARTBEAT)
        // The one-shot heartbeat is cancelled too, or one already queued could still report
        // presence after capture stops.
        wm.cancelUniqueWork(Constants.WORK_NAME_HEARTBEAT_NOW)
        wm.cancelUniqueWork(Constants.WORK_NAME_SERVICE_MONITOR)
    }
}

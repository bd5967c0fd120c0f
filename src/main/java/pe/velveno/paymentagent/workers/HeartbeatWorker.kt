/*
 * Gathers network, battery and listener state, reports it through the heartbeat repository, and on
 * success refreshes wallet data and, when printing is enabled, receipt context. A failed report or
 * a thrown exception makes WorkManager retry the job, while the follow-up refreshes swallow their
 * own errors so they never change the result.
 */
package pe.velveno.paymentagent.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.printing.PrinterSettingsStore
import pe.velveno.paymentagent.printing.ReceiptComposer
import pe.velveno.paymentagent.util.BatteryStatus
import pe.velveno.paymentagent.util.NetworkStatus

class HeartbeatWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val connectionStatus = NetworkStatus.connectionStatus(applicationContext)
            val networkType = NetworkStatus.networkType(applicationContext)
            val batteryLevel = BatteryStatus.currentBatteryLevel(applicationContext)
            val listenerConnected = AppContainer.get().sessionStore.getListenerConnected()

            val result = AppContainer.get().heartbeatRepository.sendHeartbeat(
                connectionStatus = connectionStatus,
                batteryLevel = batteryLevel,
                networkType = networkType,
                listenerConnected = listenerConnected
            )

            // Retry happens only when the send itself fails, and the refreshes below run only
            // after a successful send.
            if (result.isFailure) {
                Result.retry()
            } else {
                // A failed wallet refresh does not fail the heartbeat.
                runCatching {
                    AppContainer.get().walletAccountRepository.refresh()
                }
                refreshReceiptContextIfPrinting()
                Result.success()
            }
        } catch (_: Exception) {
            // Errors from reading status or from the container lead to a retry rather than a
            // permanent failure.
            Result.retry()
        }
    }

    /**
     * Returns quietly when the printer is disabled, and runCatching keeps errors from the settings
     * store or the composer out of doWork.
     */
    private suspend fun refreshReceiptContextIfPrinting() {
        runCatching {
            val settingsStore = PrinterSettingsStore(applicationContext)
            if (settingsStore.isEnabled()) {
                ReceiptComposer(applicationContext).refresh()
            }
        }
    }
}

package pe.velveno.paymentagent.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.core.Constants
import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.core.PaymentReactor
import pe.velveno.paymentagent.data.local.EventClaimStore
import pe.velveno.paymentagent.data.remote.dto.NotificationIngestRequest
import pe.velveno.paymentagent.data.repository.NotificationRepository

/**
 * Delivers a single captured payment notification to the backend.
 *
 * Policy:
 *   - Success                          → react once + success
 *   - RateLimited / RetryableError     → retry (WorkManager handles backoff)
 *   - DeviceRevoked                    → mark device revoked + failure
 *   - AccountNotOwned                  → refresh wallets + failure
 */
class NotificationIngestWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val walletAccountId = inputData.getString(Constants.KEY_DEVICE_WALLET_ACCOUNT_ID)
        val amountRaw = inputData.getString(Constants.KEY_AMOUNT_RAW)
        val payerName = inputData.getString(Constants.KEY_PAYER_NAME)
        val rawTitle = inputData.getString(Constants.KEY_RAW_TITLE)
        val rawText = inputData.getString(Constants.KEY_RAW_TEXT)
        val capturedAtIso = inputData.getString(Constants.KEY_CAPTURED_AT_ISO)

        // All six keys must be present; only a missing key fails this check, and an empty string
        // passes.
        if (walletAccountId == null || amountRaw == null || payerName == null ||
            rawTitle == null || rawText == null || capturedAtIso == null
        ) {
            return Result.failure() // bad input — don't retry
        }

        val payload = NotificationIngestRequest(
            device_wallet_account_id = walletAccountId,
            amount = amountRaw.toDouble(),
            payer_name = payerName,
            raw_title = rawTitle,
            raw_text = rawText,
            captured_at = capturedAtIso,
        )

        val container = AppContainer.get()
        return when (val outcome = container.notificationRepository.ingest(payload)) {
            is NotificationRepository.IngestOutcome.Success -> {
                // Admission (this Worker) and reaction (broadcast + speak + print)
                // are decoupled: [EventClaimStore] ensures the reaction runs at
                // most once per notification id; if the claim is already taken,
                // the reaction is skipped.
                reactToPaymentOnce(outcome)
                Result.success()
            }
            NotificationRepository.IngestOutcome.RateLimited -> Result.retry()
            is NotificationRepository.IngestOutcome.RetryableError -> Result.retry()
            NotificationRepository.IngestOutcome.DeviceRevoked -> {
                // The revoked flag is stored before returning failure, so the outcome is kept in
                // the session and not only in WorkManager's result.
                container.sessionStore.setDeviceRevoked(true)
                Result.failure()
            }
            NotificationRepository.IngestOutcome.AccountNotOwned -> {
                // Separate scope with its own SupervisorJob, so the refresh is not
                // tied to this worker's job finishing with Result.failure().
                CoroutineScope(coroutineContext + SupervisorJob()).launch {
                    container.walletAccountRepository.refresh()
                }
                // Failure is returned at once; the launched refresh neither delays nor changes
                // this result.
                Result.failure()
            }
        }
    }

    /**
     * Try to claim this payment exactly once. On success:
     *
     *   1. Broadcast [PaymentEvents.Payment] first.
     *   2. Await [PaymentReactor.announceAndPrint] before returning.
     *
     * If the claim is already taken, skip.
     */
    private suspend fun reactToPaymentOnce(
        outcome: NotificationRepository.IngestOutcome.Success,
    ) {
        // payment.id keys both the claim ledger and the emitted event.
        val payment = outcome.notification
        val appCtx = applicationContext
        val claims = EventClaimStore(appCtx, EventClaimStore.Ledger.NOTIFICATIONS)

        // The claim is taken before the broadcast and the reactor run. A later run for the same
        // id, from a retry or a duplicate enqueue, finds the claim already held and skips, so
        // nothing is reacted to twice.
        if (!claims.claim(payment.id)) {
            Log.i(
                TAG,
                "Already reacted to #${payment.id}; skipping " +
                    "(isNew=${outcome.isNew})",
            )
            return
        }
        Log.i(TAG, "Claimed #${payment.id} (isNew=${outcome.isNew}); reacting")

        // In-app event is emitted before the reactor runs.
        PaymentEvents.emit(
            PaymentEvents.Payment(
                id = payment.id,
                amount = payment.amount,
                payerName = payment.payer_name,
                walletDisplayName = payment.wallet_provider_display_name,
            ),
        )

        // Speak + print; awaited before the worker reports success.
        val reactor = PaymentReactor.forCapture(appCtx)
        // Suspends until speaking and printing finish. An exception here leaves doWork without
        // reaching Result.success().
        reactor.announceAndPrint(payment)
    }

    companion object {
        private const val TAG = "NotificationIngestWorker"
    }
}

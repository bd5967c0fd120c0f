package pe.velveno.paymentagent.speaker

import android.util.Log

import pe.velveno.paymentagent.core.PaymentEvents
import pe.velveno.paymentagent.core.PaymentReactor
import pe.velveno.paymentagent.data.local.EventClaimStore
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

/**
 * Turns an org payment event into a notification card and hands it to the
 * shared [PaymentReactor] for announcing and printing.
 */
class SpeakerReactor(
    private val reactor: PaymentReactor,
    /** Claim store that makes sure each event is reacted to only once. */
    private val claims: EventClaimStore,
    /**
     * The lease verdict, read for every event at the moment it is announced;
     * when it suppresses the voice, only the chime is played.
     */
    private val lease: () -> AgentLease.Decision?
) {

    suspend fun onEvent(envelope: OrgEventEnvelope) {
        // Non-payment events leave before claiming, so they never use up a claim.
        if (!OrgEventMapper.isPaymentEvent(envelope.event_type)) return

        // A payload that cannot be read is logged and dropped.
        val payload = OrgEventMapper.payload(envelope) ?: run {
            Log.w(TAG, "Unreadable payload on event #${envelope.id} (${envelope.event_type}); ignored")
            return
        }

        // false: already claimed earlier; true: newly claimed; null: the
        // claim store is unavailable, so the event is handled without paper.
        val claimed = claims.claimOrNull(envelope.id)
        if (claimed == false) {
            Log.i(TAG, "Already reacted to event #${envelope.id}; skipping")
            return
        }
        // A null claim still gets a reaction but never prints, because paper cannot be protected
        // from duplicates without the ledger.
        val isNew = claimed == true

        Log.i(
            TAG,
            "Claimed event #${envelope.id} (${envelope.event_type}, notification #" +
                "${payload.notification_id}${if (isNew) ")" else ", ledger unavailable -> no paper)"}"
        )
        val card = OrgEventMapper.toNotificationRead(envelope, payload)
        // When the lease suppresses the voice, only the voice yields; the
        // rest of the reaction still happens.
        val competingAgent = lease()?.voiceSuppressed == true
        // A null lease decision counts as not suppressed, so the voice speaks.
        val speakVoice = !competingAgent
        if (competingAgent) {
            Log.i(TAG, "Voice yielded to the shop's agent for #${payload.notification_id}; chime only")
        }
        // This is marked for every readable, unclaimed payment event, including matched ones.
        SpeakerState.markEvent()
        // Only received payments are emitted to PaymentEvents.
        when (envelope.event_type) {
            OrgEventMapper.EVENT_RECEIVED -> {
                PaymentEvents.emit(
                    PaymentEvents.Payment(
                        id = card.id,
                        amount = card.amount,
                        payerName = card.payer_name,
                        walletDisplayName = card.wallet_provider_display_name
                    )
                )
                // Paper is printed only for a newly claimed received event.
                reactor.announceAndPrint(card, print = isNew, speak = speakVoice)
            }

            OrgEventMapper.EVENT_MATCHED -> {
                // Matched events never print; they are only announced.
                reactor.announceAndPrint(card, print = false, speak = speakVoice)
            }
        }
    }

    private companion object {
        const val TAG = "SpeakerReactor"
    }
}

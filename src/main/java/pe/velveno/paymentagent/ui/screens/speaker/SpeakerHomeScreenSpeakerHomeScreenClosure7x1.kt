package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.core.PaymentEvents

// Forwards every payment event to the view model for as long as the effect runs.
internal class SpeakerHomeScreenSpeakerHomeScreenClosure7x1(
    private val viewModel: SpeakerHomeViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // collect suspends while the flow stays active; cancelling the effect's coroutine stops
        // the forwarding.
        PaymentEvents.events.collect { payment ->
            viewModel.onPaymentReceived(payment)
        }
    }
}

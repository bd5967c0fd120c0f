package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.core.PaymentEvents

/**
 * Escucha los pagos entrantes y avisa al ViewModel por cada uno.
 */
internal class OrgHistoryScreenOrgHistoryScreenClosure3x1(
    private val viewModel: OrgHistoryViewModel,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Suspends until the scope is cancelled or the flow ends. The event value is ignored, and each
     * one only notifies the ViewModel.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        PaymentEvents.events.collect { viewModel.onPaymentReceived() }
    }
}

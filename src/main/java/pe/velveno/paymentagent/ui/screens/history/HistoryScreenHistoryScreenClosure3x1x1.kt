/*
 * Reacts to each payment event from a flow by calling viewModel.onPaymentCaptured once, without
 * reading the event's contents.
 */
package pe.velveno.paymentagent.ui.screens.history

import kotlinx.coroutines.flow.FlowCollector

import pe.velveno.paymentagent.core.PaymentEvents

internal class HistoryScreenHistoryScreenClosure3x1x1(
    private val viewModel: HistoryViewModel,
) : FlowCollector<PaymentEvents.Payment> {

    override suspend fun emit(value: PaymentEvents.Payment) {
        viewModel.onPaymentCaptured()
    }
}

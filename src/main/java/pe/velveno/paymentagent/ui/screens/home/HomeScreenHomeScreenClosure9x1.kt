/*
 * Suspend block that passes each payment emitted by PaymentEvents.events to the view model's
 * onPaymentCaptured, one at a time in emission order.
 */
package pe.velveno.paymentagent.ui.screens.home

import kotlinx.coroutines.CoroutineScope

import pe.velveno.paymentagent.core.PaymentEvents

internal class HomeScreenHomeScreenClosure9x1(
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends here for as long as collection runs.
        PaymentEvents.events.collect { payment ->
            viewModel.onPaymentCaptured(payment)
        }
    }
}

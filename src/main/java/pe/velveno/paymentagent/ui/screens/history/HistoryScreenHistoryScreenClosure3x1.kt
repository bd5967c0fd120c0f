/*
 * Suspend lambda that collects PaymentEvents.events and hands each emitted value to a collector
 * wrapping the history view model.
 */
package pe.velveno.paymentagent.ui.screens.history

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.core.PaymentEvents

internal class HistoryScreenHistoryScreenClosure3x1(
    private val viewModel: HistoryViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PaymentEvents.events.collect(HistoryScreenHistoryScreenClosure3x1x1(viewModel))
    }
}

/*
 * Captures one notification at construction and hands it to onReprint each time this no-argument
 * handler runs.
 */
package pe.velveno.paymentagent.ui.screens.history

import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class HistoryScreenHistoryListClosure2x1x3x3x1(
    private val onReprint: (NotificationRead) -> Unit,
    private val notification: NotificationRead,
) : Function0<Unit> {
    override fun invoke() {
        onReprint(notification)
    }
}

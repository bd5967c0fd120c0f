/*
 * Captures one notification, and each time this no-argument handler runs, passes only its id to
 * onToggleExpanded.
 */
package pe.velveno.paymentagent.ui.screens.history

import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class HistoryScreenHistoryListClosure2x1x3x1x1(
    private val onToggleExpanded: (Long) -> Unit,
    private val notification: NotificationRead,
) : Function0<Unit> {
    override fun invoke() {
        onToggleExpanded(notification.id)
    }
}

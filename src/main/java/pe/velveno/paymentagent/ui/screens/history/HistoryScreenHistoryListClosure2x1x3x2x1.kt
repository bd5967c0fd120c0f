/*
 * Captures one notification at construction and hands it to onReplayVoice each time this
 * no-argument handler runs.
 */
package pe.velveno.paymentagent.ui.screens.history

import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class HistoryScreenHistoryListClosure2x1x3x2x1(
    private val onReplayVoice: (NotificationRead) -> Unit,
    private val notification: NotificationRead,
) : Function0<Unit> {
    override fun invoke() {
        onReplayVoice(notification)
    }
}

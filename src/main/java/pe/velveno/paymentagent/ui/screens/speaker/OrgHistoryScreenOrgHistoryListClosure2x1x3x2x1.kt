/*
 * Wraps a replay handler and one notification into a no-argument callback that passes the whole
 * notification object when invoked.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class OrgHistoryScreenOrgHistoryListClosure2x1x3x2x1(
    private val onReplayVoice: (NotificationRead) -> Unit,
    private val notification: NotificationRead,
) : () -> Unit {
    override fun invoke() {
      onReplayVoice(notification)
    }
}

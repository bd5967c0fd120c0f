/*
 * Wraps a reprint handler and one notification into a no-argument callback that passes the whole
 * notification object when invoked.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class OrgHistoryScreenOrgHistoryListClosure2x1x3x3x1(
    private val onReprint: (NotificationRead) -> Unit,
    private val notification: NotificationRead,
) : () -> Unit {
    override fun invoke() {
      onReprint(notification)
    }
}

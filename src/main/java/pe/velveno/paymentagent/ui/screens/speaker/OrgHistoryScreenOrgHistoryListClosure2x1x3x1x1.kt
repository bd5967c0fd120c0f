/*
 * Wraps an expand-toggle handler and one notification into a no-argument callback that reports
 * that notification's id when invoked.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class OrgHistoryScreenOrgHistoryListClosure2x1x3x1x1(
    private val onToggleExpanded: (Long) -> Unit,
    private val notification: NotificationRead,
) : () -> Unit {
    override fun invoke() {
      onToggleExpanded(notification.id)
    }
}

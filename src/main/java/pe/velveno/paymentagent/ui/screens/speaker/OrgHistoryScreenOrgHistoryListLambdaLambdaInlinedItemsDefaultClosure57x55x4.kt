/*
 * Draws one row of the org's payment history in a lazy list. It takes the notification at the
 * given index and passes it to PaymentRow, with expansion, voice-replay and reprint state taken
 * from the captured values. A faint divider follows the row. Each callback is remembered per
 * callback and notification.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.ui.components.PaymentRow

/**
 * Fila de un pago del historial de la org (con su divisor), por índice dentro de [items].
 */
class OrgHistoryScreenOrgHistoryListLambdaLambdaInlinedItemsDefaultClosure57x55x4(
    private val items: List<NotificationRead>,
    private val uiState: OrgHistoryUiState,
    private val onToggleExpanded: (Long) -> Unit,
    private val onReplayVoice: (NotificationRead) -> Unit,
    private val playingNotificationId: Long?,
    private val canReprint: Boolean,
    private val onReprint: (NotificationRead) -> Unit,
    private val printingNotificationId: Long?,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list must pass an index below items.size, or this lookup throws.
        val n = items[index]
        // While notification 7 plays, only row 7 has isPlaying, and replay is disabled on every
        // row until playingNotificationId is null again; printing works the same way.
        PaymentRow(
            notification = n,
            expanded = uiState.expandedId == n.id,
            onRowClick = remember(onToggleExpanded, n) {
                OrgHistoryScreenOrgHistoryListClosure2x1x3x1x1(onToggleExpanded, n)
            },
            onReplayClick = remember(onReplayVoice, n) {
                OrgHistoryScreenOrgHistoryListClosure2x1x3x2x1(onReplayVoice, n)
            },
            isPlaying = playingNotificationId == n.id,
            replayEnabled = playingNotificationId == null,
            onReprintClick = if (canReprint) {
                // The reprint handler is built only when canReprint is true and is null otherwise.
                remember(onReprint, n) {
                    OrgHistoryScreenOrgHistoryListClosure2x1x3x3x1(onReprint, n)
                }
            } else {
                null
            },
            isPrinting = printingNotificationId == n.id,
            reprintEnabled = printingNotificationId == null,
        )
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
        )
    }
}

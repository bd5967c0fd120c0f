/*
 * Draws the history row at an index: a PaymentRow for that notification, followed by a divider at
 * 40% of the outlineVariant alpha. Row flags come from comparing stored ids with the item's id.
 * Each click handler is remembered per callback and item, so the same handler object is reused
 * across recompositions while both stay equal.
 */
package pe.velveno.paymentagent.ui.screens.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.ui.components.PaymentRow

class HistoryScreenHistoryListLambdaLambdaInlinedItemsDefaultClosure45x43x4(
    private val items: List<NotificationRead>,
    private val uiState: HistoryUiState,
    private val onToggleExpanded: (Long) -> Unit,
    private val onReplayVoice: (NotificationRead) -> Unit,
    private val playingNotificationId: Long?,
    private val canReprint: Boolean,
    private val onReprint: (NotificationRead) -> Unit,
    private val printingNotificationId: Long?,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, or the lookup throws.
        val item = items[index]
        // Only one row plays and one prints at a time. With playingNotificationId 5, only the row
        // with id 5 shows as playing, and replay stays disabled on every row until the id is null
        // again.
        PaymentRow(
            notification = item,
            expanded = uiState.expandedId == item.id,
            onRowClick = remember(onToggleExpanded, item) {
                HistoryScreenHistoryListClosure2x1x3x1x1(onToggleExpanded, item)
            },
            onReplayClick = remember(onReplayVoice, item) {
                HistoryScreenHistoryListClosure2x1x3x2x1(onReplayVoice, item)
            },
            isPlaying = playingNotificationId == item.id,
            replayEnabled = playingNotificationId == null,
            onReprintClick = if (canReprint) {
                remember(onReprint, item) {
                    HistoryScreenHistoryListClosure2x1x3x3x1(onReprint, item)
                }
            } else {
                null
            },
            isPrinting = printingNotificationId == item.id,
            reprintEnabled = printingNotificationId == null,
        )
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
        )
    }
}

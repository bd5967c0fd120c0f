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
    private val onToggleExpanded: (NotificationRead) -> Unit,
    private val onReplayVoice: (NotificationRead) -> Unit,
    private val playingNotificationId: Long?,
    private val canReprint: Boolean,
    private val onReprint: (NotificationRead) -> Unit,
    private val printingNotificationId: Long?,
) : @Composable (LazyItemScope.(Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        PaymentRow(
            notification = item,
            expanded = uiState.expandedId == item.id,
            onToggle = remember(onToggleExpanded, item) {
                HistoryScreenHistoryListClosure2x1x3x1x1(onToggleExpanded, item)
            },
            onReplayVoice = remember(onReplayVoice, item) {
                HistoryScreenHistoryListClosure2x1x3x2x1(onReplayVoice, item)
            },
            isPlayingVoice = playingNotificationId == item.id,
            canReplayVoice = playingNotificationId == null,
            onReprint = if (canReprint) {
                remember(onReprint, item) {
                    HistoryScreenHistoryListClosure2x1x3x3x1(onReprint, item)
                }
            } else {
                null
            },
            isReprinting = printingNotificationId == item.id,
            canReprint = printingNotificationId == null,
        )
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
        )
    }
}

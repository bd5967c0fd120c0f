/*
 * Turns a list index into a key by applying key to the notification at that position in items.
 */
package pe.velveno.paymentagent.ui.screens.history

import pe.velveno.paymentagent.data.remote.dto.NotificationRead

class HistoryScreenHistoryListLambdaLambdaInlinedItemsDefaultClosure45x43x2(
    private val key: (NotificationRead) -> Any,
    private val items: List<NotificationRead>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

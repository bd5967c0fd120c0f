/*
 * Maps a list index to the content type of that date filter. The contentType function may return
 * null.
 */
package pe.velveno.paymentagent.ui.screens.history

class HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure33x3(
    private val contentType: (HistoryDateFilter) -> Any?,
    private val items: List<HistoryDateFilter>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}

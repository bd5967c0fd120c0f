/*
 * Maps a list index to the key of that date filter through key. An index out of range throws.
 */
package pe.velveno.paymentagent.ui.screens.history

class HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure33x2(
    private val key: (HistoryDateFilter) -> Any,
    private val items: List<HistoryDateFilter>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}

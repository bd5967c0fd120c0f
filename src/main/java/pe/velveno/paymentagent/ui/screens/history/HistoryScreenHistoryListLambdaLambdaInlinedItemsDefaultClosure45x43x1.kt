/*
 * Returns null for every item, whatever its type or value.
 */
package pe.velveno.paymentagent.ui.screens.history

object HistoryScreenHistoryListLambdaLambdaInlinedItemsDefaultClosure45x43x1 : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}

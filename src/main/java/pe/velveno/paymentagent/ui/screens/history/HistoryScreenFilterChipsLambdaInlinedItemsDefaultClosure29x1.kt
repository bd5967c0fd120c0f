/*
 * Returns null for every argument, whatever value is passed in.
 */
package pe.velveno.paymentagent.ui.screens.history

object HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure29x1 : (Any?) -> Any? {
    override fun invoke(
        it: Any?,
    ): Any? = null
}

/*
 * Turns a per-chip key function into an index lookup. An index outside items makes items[index]
 * throw.
 */
package pe.velveno.paymentagent.ui.screens.history

class HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure29x2(
    private val key: (WalletChip) -> Any,
    private val items: List<WalletChip>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}

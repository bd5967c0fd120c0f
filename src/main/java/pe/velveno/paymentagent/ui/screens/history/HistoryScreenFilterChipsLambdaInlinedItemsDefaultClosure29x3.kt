package pe.velveno.paymentagent.ui.screens.history

class HistoryScreenFilterChipsLambdaInlinedItemsDefaultClosure29x3(
    private val contentType: (WalletChip) -> Any?,
    private val items: List<WalletChip>,
) : (Int) -> Any? {
    /**
     * The index must lie within items. The content type may be null.
     */
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}

package pe.velveno.paymentagent.ui.screens.speaker

// Captura la lista items para resolver la key por índice.
internal class WalletItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    /**
     * key receives the element, not the index, so keys follow elements.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

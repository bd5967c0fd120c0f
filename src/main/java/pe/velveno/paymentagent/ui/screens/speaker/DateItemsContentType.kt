package pe.velveno.paymentagent.ui.screens.speaker

// Captura la lista items para resolver el tipo de contenido por índice.
internal class DateItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

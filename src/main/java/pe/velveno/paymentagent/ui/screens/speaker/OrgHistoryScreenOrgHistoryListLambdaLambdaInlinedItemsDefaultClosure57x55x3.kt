package pe.velveno.paymentagent.ui.screens.speaker

/** Maps a list index to the content type of the item at that index. */
class OrgHistoryScreenOrgHistoryListLambdaLambdaInlinedItemsDefaultClosure57x55x3<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      // Reads the captured list, so every index must fall within its size.
      return contentType(items[index])
    }
}

package pe.velveno.paymentagent.ui.screens.speaker

/** Maps a list index to the key of the item at that index. */
class OrgHistoryScreenOrgHistoryListLambdaLambdaInlinedItemsDefaultClosure57x55x2<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      // An index outside the captured list throws IndexOutOfBoundsException.
      return key(items[index])
    }
}

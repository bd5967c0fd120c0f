package pe.velveno.paymentagent.ui.screens.speaker

/** Default content type for list items: none. */
object OrgHistoryScreenOrgHistoryListLambdaLambdaInlinedItemsDefaultClosure57x55x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
      // Null for every item, so all items share one content type.
      return null
    }
}

/*
 * Content-type lookup that returns null for every wallet item.
 */
package pe.velveno.paymentagent.ui.screens.speaker

internal object WalletItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}

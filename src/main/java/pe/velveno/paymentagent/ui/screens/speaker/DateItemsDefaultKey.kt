package pe.velveno.paymentagent.ui.screens.speaker

internal object DateItemsDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}

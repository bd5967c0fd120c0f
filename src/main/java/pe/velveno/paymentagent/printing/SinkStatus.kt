package pe.velveno.paymentagent.printing

/**
 * Whether a printer sink can print right now.
 *
 * [ready] is the overall verdict; [detail] is an optional line from the sink
 * describing its state.
 */
data class SinkStatus(
    val ready: Boolean,
    val detail: String? = null,
) {
    /**
     * An unread sink counts as unable to print until a real status replaces this.
     */
    companion object {
        /** State not yet read; treated as not ready. */
        val UNKNOWN = SinkStatus(ready = false, detail = null)
    }
}

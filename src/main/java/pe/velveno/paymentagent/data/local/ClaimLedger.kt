package pe.velveno.paymentagent.data.local

/**
 * The claim ledger stored inside a phone's [EventClaimStore]: a
 * comma-joined string of the most recently claimed event ids, oldest
 * first.
 */
internal object ClaimLedger {

    /**
     * Cap on the remembered claims, so the store doesn't grow forever.
     */
    const val MAX_REMEMBERED = 500

    private const val SEPARATOR = ","

    fun parse(raw: String?): List<Long> =
        raw?.split(SEPARATOR)?.mapNotNull { it.toLongOrNull() } ?: emptyList()

    fun serialize(ids: List<Long>): String = ids.joinToString(SEPARATOR)

    /**
     * Dedup-and-append: returns the capped ledger WITH [id] appended,
     * or null when [id] is already claimed (nothing to write).
     * When the window is full the oldest ids are dropped.
     */
    fun claiming(current: List<Long>, id: Long): List<Long>? {
        // An id already present returns null, so the caller leaves the stored value untouched.
        if (id in current) return null
        val next = current + id
        // For example, 500 stored ids plus one new id gives 501; takeLast keeps the newest 500 and
        // drops the oldest.
        return if (next.size > MAX_REMEMBERED) next.takeLast(MAX_REMEMBERED) else next
    }
}

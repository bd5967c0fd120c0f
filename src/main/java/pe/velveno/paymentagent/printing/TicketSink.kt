package pe.velveno.paymentagent.printing

/** Where a ticket goes. Implementations are pure transport; layout lives in [buildTicket]. */
interface TicketSink {
    /** Human-readable target name. */
    val name: String

    /**
     * Reports the target's state apart from write; both suspend, so implementations may wait on
     * transport I/O.
     */
    suspend fun status(): SinkStatus

    /**
     * Prints the pre-laid-out [lines] for paper [width] in mm; the layout itself always comes
     * from [buildTicket].
     */
    suspend fun write(
        lines: List<Line>,
        width: Int,
    )
}

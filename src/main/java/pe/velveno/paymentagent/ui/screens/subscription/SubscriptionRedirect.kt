package pe.velveno.paymentagent.ui.screens.subscription

/** Navigation target for an upgrade request: its waiting screen or its result screen. */
sealed interface SubscriptionRedirect {
    /**
     * Both targets carry the request id so the destination screen can fetch that request.
     */
    data class Waiting(val requestId: String) : SubscriptionRedirect
    data class Result(val requestId: String) : SubscriptionRedirect
}

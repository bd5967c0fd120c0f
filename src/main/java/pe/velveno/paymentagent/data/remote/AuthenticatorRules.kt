package pe.velveno.paymentagent.data.remote

/**
 * Pure rule logic for [UserTokenAuthenticator].
 *
 * The [Verdict] enum:
 * - [Verdict.DEFINITIVE] — server explicitly rejected the token (400/401/403).
 * - [Verdict.TRANSIENT] — anything else.
 *
 * A refresh is only attempted for the first response of a logical request
 * (`priorResponseCount == 0`), so the authenticator does not loop.
 */
object AuthenticatorRules {

    /**
     * Callers branch on these two values only. Any new status group needs a new constant.
     */
    enum class Verdict { DEFINITIVE, TRANSIENT }

    /**
     * Classify an HTTP status into a [Verdict]. Only 400/401/403
     * are treated as definitive; everything else is transient.
     */
    fun classify(code: Int): Verdict = when (code) {
        // Every other code, including 5xx, 429 and network-level codes, is TRANSIENT.
        400, 401, 403 -> Verdict.DEFINITIVE
        else -> Verdict.TRANSIENT
    }

    /**
     * Detect an error detail containing "no longer active" (case-insensitive),
     * which marks a disabled account.
     */
    fun isDisabledDetail(detail: String?): Boolean =
        detail != null && detail.contains("no longer active", ignoreCase = true)

    /**
     * Decide whether to start a refresh ([shouldRefresh]). Both gates MUST
     * agree:
     *
     * 1. Only refresh if `hasAuthHeader`.
     * 2. Only refresh on the FIRST response for this logical request
     *    (`priorResponseCount == 0`); `> 0` means a retry already happened,
     *    so give up to avoid looping.
     */
    fun shouldRefresh(
        hasAuthHeader: Boolean,
        priorResponseCount: Int,
    ): Boolean = hasAuthHeader && priorResponseCount == 0
}

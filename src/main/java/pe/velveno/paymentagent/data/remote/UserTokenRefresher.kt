package pe.velveno.paymentagent.data.remote

import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.UserTokenStore
import pe.velveno.paymentagent.data.remote.dto.AccessTokenResponse
import pe.velveno.paymentagent.data.remote.dto.RefreshRequest

import retrofit2.Call

/**
 * The user-token refresh decision tree used by [UserTokenAuthenticator].
 *
 * A missing or rejected refresh token deletes the pair, marks the session ended and signals
 * the user-session event. The flow:
 * - A concurrent 401 re-reads the stored token and retries with the rotated pair instead of
 *   spending the refresh token on a second rotation.
 * - A transport failure or an inconclusive refresh answer KEEPS the pair.
 */
class UserTokenRefresher(
    private val store: UserTokenStore,
    private val refreshCall: (RefreshRequest) -> Call<AccessTokenResponse>,
    private val onExpired: () -> Unit = { UserSessionEvents.signal(UserSessionEvents.Reason.EXPIRED) },
    private val onDisabled: () -> Unit = { UserSessionEvents.signal(UserSessionEvents.Reason.DISABLED) },
    private val log: (String, Throwable?) -> Unit = { _, _ -> },
) {
    private val lock = Any()

    sealed interface Result {
        /** A fresh access token is available (also returned when another thread rotated first). */
        data class Refreshed(val accessToken: String) : Result
        /** Definitive failure — the pair was deleted and the session ended. */
        data object Expired : Result
        /** The refresh failed in transport or was inconclusive; the pair is intact. */
        data object Transient : Result
    }

    /**
     * Performs the refresh synchronously, as required by OkHttp's Authenticator contract.
     * Serialized on [lock] so concurrent 401s refresh only once.
     */
    fun refreshBlocking(failedAccessToken: String): Result = synchronized(lock) {
        // A null stored token is not treated as a rotation and falls through to a real refresh.
        val current = store.getAccessTokenBlocking()
        if (current != null && current != failedAccessToken) {
            // Another thread already rotated the pair while this request was failing.
            return@synchronized Result.Refreshed(current)
        }

        // A blank refresh token counts as missing and ends the session without a network call.
        val refreshToken = store.getRefreshTokenBlocking()?.ifBlank { null }
            ?: return@synchronized expire("No refresh token stored")

        // Any exception thrown while sending or awaiting the call is Transient and leaves the
        // stored pair untouched.
        val response = try {
            refreshCall(RefreshRequest(refresh_token = refreshToken)).execute()
        } catch (e: Exception) {
            log("Refresh request failed; keeping tokens", e)
            return@synchronized Result.Transient
        }

        val body = response.body()
        // A 2xx whose refresh_token is missing or blank is not stored. It falls through to
        // classification by status code.
        if (response.isSuccessful && body?.refresh_token?.isNotBlank() == true) {
            // Stored before the lock is released, so threads waiting on it see the new access
            // token and skip their own refresh.
            store.setTokens(body.access_token, body.refresh_token)
            log("Session refreshed", null)
            return@synchronized Result.Refreshed(body.access_token)
        }

        when (AuthenticatorRules.classify(response.code())) {
            AuthenticatorRules.Verdict.DEFINITIVE -> {
                // If reading the error body throws, the detail is empty for the disabled check.
                val detail = runCatching { response.errorBody()?.string() }.getOrNull().orEmpty()
                expire("Refresh rejected with HTTP ${response.code()}", AuthenticatorRules.isDisabledDetail(detail))
            }
            // Inconclusive answer: the token is kept.
            else -> {
                log("Refresh inconclusive: HTTP ${response.code()}", null)
                Result.Transient
            }
        }
    }

    private fun expire(reason: String, disabled: Boolean = false): Result {
        log("$reason; session ${if (disabled) "disabled" else "expired"}", null)
        // Tokens are cleared before the listener fires, so a listener reading the store finds
        // none.
        store.clearTokens()
        store.markSessionEnded(if (disabled) "disabled" else "expired")
        (if (disabled) onDisabled else onExpired).invoke()
        return Result.Expired
    }
}

package pe.velveno.paymentagent.data.remote

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * Refreshes the user session on a 401 and retries the request with the new bearer token.
 *
 * Whether to refresh is decided by [AuthenticatorRules] from whether the request carried a
 * bearer token and how many prior responses there were. The refresh itself, and the cleanup
 * on a definitive failure, are done by [UserTokenRefresher].
 */
class UserTokenAuthenticator(private val refresher: UserTokenRefresher) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        val sent = response.request.header("Authorization")
        // Counts earlier responses in this chain. It is 0 on the first 401 and 1 when a retry with
        // a refreshed token got 401 again.
        val priorCount = generateSequence(response.priorResponse) { it.priorResponse }.count()
        if (!AuthenticatorRules.shouldRefresh(sent != null, priorCount)) return null

        // The bare token is compared with the stored one, so a request that failed after a
        // rotation reuses the newer token.
        val failedToken = sent!!.removePrefix("Bearer ").trim()
        return when (val result = refresher.refreshBlocking(failedToken)) {
            is UserTokenRefresher.Result.Refreshed ->
                response.request.newBuilder()
                    .header("Authorization", "Bearer ${result.accessToken}")
                    .build()
            // Expired/Transient: fail this request; the refresher already kept or cleared the tokens.
            is UserTokenRefresher.Result.Expired,
            is UserTokenRefresher.Result.Transient -> null
        }
    }
}

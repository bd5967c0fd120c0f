package pe.velveno.paymentagent.data.repository

import android.util.Log
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import pe.velveno.paymentagent.core.UserSessionEvents
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.AuthenticatorRules
import pe.velveno.paymentagent.data.remote.dto.AccessTokenResponse
import pe.velveno.paymentagent.data.remote.dto.GoogleInvitationPendingDetail
import pe.velveno.paymentagent.data.remote.dto.GoogleSignInRequest
import pe.velveno.paymentagent.data.remote.dto.InvitationAcceptRequest
import pe.velveno.paymentagent.data.remote.dto.InvitationPreview
import pe.velveno.paymentagent.data.remote.dto.LoginRequest
import pe.velveno.paymentagent.data.remote.dto.LogoutRequest
import pe.velveno.paymentagent.data.remote.dto.PasswordResetAcceptRequest
import pe.velveno.paymentagent.data.remote.dto.PasswordResetPreview
import pe.velveno.paymentagent.data.remote.dto.SignupRequest
import pe.velveno.paymentagent.data.remote.dto.UserMeResponse
import retrofit2.HttpException

/**
 * AuthRepository — sign in/up, the session bootstrap and logout.
 */
class AuthRepository(private val apiClientFactory: ApiClientFactory) {

    /**
     * A getter, not a stored field, so every use reads the store currently held by the factory.
     */
    private val userSessionStore: UserSessionStore get() = apiClientFactory.userSessionStore

    /** Tolerant of the API's nested error bodies (e.g. the google-signin 409). */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // ── sign in / sign up ────────────────────────────────────

    /** POST /auth/login — the non-throwing result. */
    suspend fun signIn(email: String, password: String): SessionOutcome =
        sessionCall { apiClientFactory.authApi().login(LoginRequest(email, password)) }

    /** POST /auth/signup → real tokens.
     *  Returns a non-throwing [SessionOutcome]; a 409 maps to
     *  [SessionOutcome.EmailTaken]. */
    suspend fun signUp(
        email: String,
        password: String,
        fullName: String,
        businessName: String,
        deviceFingerprint: String,
    ): SessionOutcome =
        sessionCall(onConflict = SessionOutcome.EmailTaken) {
            apiClientFactory.authApi().signup(
                SignupRequest(
                    email = email,
                    password = password,
                    full_name = fullName,
                    business_name = businessName,
                    device_fingerprint = deviceFingerprint,
                )
            )
        }

    /** POST /auth/google-signin → real tokens.
     *
     *  Error responses map to outcomes:
     *  - a successful response without a body → [SessionOutcome.ServerError].
     *  - 428 → [SessionOutcome.BusinessNameRequired] — the screen retries
     *    with a business name.
     *  - 409 with `detail.code == invitation_pending` →
     *    [SessionOutcome.InvitationPending]; any other 409 is a plain
     *    server fault.
     *  - 401 → [SessionOutcome.InvalidCredentials].
     *  - 429 → [SessionOutcome.RateLimited]. */
    suspend fun signInWithGoogle(
        idToken: String,
        businessName: String? = null,
        acceptInvitation: Boolean? = null,
    ): SessionOutcome = try {
        val response = apiClientFactory.authApi().google(
            GoogleSignInRequest(idToken, businessName, acceptInvitation)
        )
        // This endpoint returns a Response rather than throwing, so success and error codes are
        // split here, unlike sessionCall, which relies on HttpException.
        val tokens = response.body()
        // A session is only established when the call succeeded and the body decoded; a 2xx with
        // no body falls through to the next branch.
        if (response.isSuccessful && tokens != null) {
            establishSession(tokens)
        } else if (response.isSuccessful) {
            SessionOutcome.ServerError(response.code(), "Respuesta vacía")
        } else when (response.code()) {
            428 -> SessionOutcome.BusinessNameRequired
            // The error body is read once here; the same raw text goes back in ServerError when it
            // is not an invitation_pending conflict.
            409 -> parseInvitationPending(response.errorBody()?.string())
            401 -> SessionOutcome.InvalidCredentials
            429 -> SessionOutcome.RateLimited
            else -> SessionOutcome.ServerError(response.code(), response.message())
        }
    } catch (e: IOException) {
        // IOException is caught before the general Exception, so transport failures keep their own
        // fallback text.
        SessionOutcome.NetworkError(e.message ?: "Network error")
    } catch (e: Exception) {
        SessionOutcome.NetworkError(e.message ?: "Unknown error")
    }

    // ── invitations (no session yet) ─────

    /** GET /auth/invitations/{token} — preview the invitation.
     *  404 → the token is unknown; 410 → used or expired. */
    suspend fun previewInvitation(token: String): PreviewOutcome<InvitationPreview> =
        previewCall { apiClientFactory.authApi().previewInvitation(token) }

    /** POST /auth/invitations/{token}/accept → real tokens. */
    suspend fun acceptInvitation(token: String, password: String): SessionOutcome =
        sessionCall {
            apiClientFactory.authApi().acceptInvitation(
                token = token,
                body = InvitationAcceptRequest(password = password),
            )
        }

    // ── password resets (no session yet) ─

    /** GET /auth/password-resets/{token} — preview the reset.
     *  404 → the token is unknown; 410 → used or expired. */
    suspend fun previewPasswordReset(token: String): PreviewOutcome<PasswordResetPreview> =
        previewCall { apiClientFactory.authApi().previewPasswordReset(token) }

    /** POST /auth/password-resets/{token}/accept → a fresh session. */
    suspend fun acceptPasswordReset(token: String, password: String): SessionOutcome =
        sessionCall {
            apiClientFactory.authApi().acceptPasswordReset(
                token = token,
                body = PasswordResetAcceptRequest(password = password),
            )
        }

    // ── session bootstrap ────────────────────────────────────

    /**
     * GET /auth/me. On success caches the profile.
     *
     * A `status != "active"` response still caches the profile and succeeds,
     * but clears the tokens, marks the session as ended and signals
     * [UserSessionEvents.Reason.DISABLED].
     */
    suspend fun refreshMe(): Result<UserMeResponse> = try {
        val response = apiClientFactory.userApi().me()
        // The profile is cached before the status check, so even a non-active account's profile
        // ends up stored.
        userSessionStore.setProfile(response)
        if (response.status != "active") {
            Log.i(TAG, "Account status is '${response.status}'; ending the session")
            // Order: tokens are cleared and the session marked ended before listeners hear
            // DISABLED, so anything reacting to the signal already sees no tokens.
            userSessionStore.clearTokens()
            userSessionStore.markSessionEnded("disabled")
            UserSessionEvents.signal(UserSessionEvents.Reason.DISABLED)
        }
        Result.success(response)
    } catch (e: HttpException) {
        /*
         * A 403, or a 401 whose detail marks the account as disabled, ends
         * the session and signals it.
         */
        val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull().orEmpty()
        // A plain 401 (an expired token, for instance) leaves the tokens in place. Only a 403, or
        // a 401 whose body says disabled, ends the session here.
        if (e.code() == 403 || (e.code() == 401 && AuthenticatorRules.isDisabledDetail(body))) {
            Log.i(TAG, "GET /auth/me answered ${e.code()}; the account no longer has access")
            userSessionStore.clearTokens()
            userSessionStore.markSessionEnded("disabled")
            UserSessionEvents.signal(UserSessionEvents.Reason.DISABLED)
        }
        Result.failure(e)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * POST /auth/logout then clear all local session state. Best-effort: a
     * server failure still clears the local session.
     */
    suspend fun logout() {
        // Both tokens are read before the try because the finally clears the store.
        val accessToken = userSessionStore.getAccessTokenBlocking()
        val refreshToken = userSessionStore.getRefreshTokenBlocking()
        try {
            // The bearer is attached explicitly on this call.
            if (!refreshToken.isNullOrBlank()) {
                apiClientFactory.authApi().logout(
                    accessToken?.let { "Bearer $it" },
                    LogoutRequest(refresh_token = refreshToken),
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "Server logout failed; clearing the local session anyway", e)
        } finally {
            // Runs whether the server call succeeded, failed or was skipped.
            userSessionStore.clearAll()
        }
    }

    // ── helpers ────────────────────────────────────────────

    /** Persists the session and warms the profile via /auth/me. On success the
     *  tokens stay; a failure wipes them. */
    private suspend fun establishSession(tokens: AccessTokenResponse): SessionOutcome {
        val refreshToken = tokens.refresh_token
        // Checked before anything is written, so a response without a refresh token leaves the
        // store untouched.
        if (refreshToken.isNullOrBlank()) {
            return SessionOutcome.ServerError(200, "El servidor no devolvió refresh_token")
        }
        // Stored before refreshMe; if that fails, the onFailure branch clears them again so no
        // half-built session remains. A non-active status still returns success and keeps the
        // profile, though refreshMe has already cleared the tokens.
        userSessionStore.setTokens(tokens.access_token, refreshToken)
        return refreshMe()
            .fold(
                onSuccess = { SessionOutcome.Success(it) },
                onFailure = {
                    userSessionStore.clearTokens()
                    when (it) {
                        is HttpException -> SessionOutcome.ServerError(it.code(), it.message())
                        is IOException -> SessionOutcome.NetworkError(it.message ?: "Network error")
                        else -> SessionOutcome.NetworkError(it.message ?: "Unknown error")
                    }
                },
            )
    }

    /** Runs a /auth/login|signup|accept call and folds errors into the
     *  non-throwing [SessionOutcome]. [onConflict] is the meaning of a bare
     *  409 for this endpoint (EmailTaken for signup, plain fault otherwise). */
    private suspend fun sessionCall(
        onConflict: SessionOutcome = SessionOutcome.ServerError(409),
        call: suspend () -> AccessTokenResponse,
    ): SessionOutcome = try {
        // establishSession does not throw (refreshMe folds its own errors), so the HttpException
        // below comes from call().
        establishSession(call())
    } catch (e: HttpException) {
        when (e.code()) {
            401 -> SessionOutcome.InvalidCredentials
            // 404 and 410 are mapped for every caller; they carry link meaning for the accept
            // endpoints.
            404 -> SessionOutcome.LinkInvalid
            // Signup passes EmailTaken; the other callers get the default ServerError(409).
            409 -> onConflict
            410 -> SessionOutcome.LinkUsedOrExpired
            // 429 is the throttle, not a wrong password.
            429 -> SessionOutcome.RateLimited
            else -> SessionOutcome.ServerError(e.code(), e.message())
        }
    } catch (e: IOException) {
        SessionOutcome.NetworkError(e.message ?: "Network error")
    } catch (e: Exception) {
        SessionOutcome.NetworkError(e.message ?: "Unknown error")
    }

    /** Runs a link-preview call (/auth/invitations/{token} or
     *  /auth/password-resets/{token}) and maps its 404 (token unknown) /
     *  410 (used or expired) contract. */
    private suspend fun <T> previewCall(call: suspend () -> T): PreviewOutcome<T> = try {
        PreviewOutcome.Found(call())
    } catch (e: HttpException) {
        when (e.code()) {
            404 -> PreviewOutcome.LinkInvalid
            410 -> PreviewOutcome.LinkUsedOrExpired
            else -> PreviewOutcome.ServerError(e.code())
        }
    } catch (e: IOException) {
        PreviewOutcome.NetworkError(e.message ?: "Network error")
    } catch (e: Exception) {
        PreviewOutcome.NetworkError(e.message ?: "Unknown error")
    }

    /** Reads the 409 body to tell `invitation_pending` apart from other
     *  conflicts. Tolerant: anything unparseable stays a plain fault. */
    private fun parseInvitationPending(errorBody: String?): SessionOutcome {
        // Any parse failure (non-JSON text, a root that is not an object, a missing detail)
        // becomes null, then a plain 409. For example, {"detail":"conflict"} has a string detail,
        // so the safe cast gives null.
        val parsed = runCatching {
            val detail = json.parseToJsonElement(errorBody.orEmpty())
                .jsonObject["detail"] as? JsonObject
            detail?.let { json.decodeFromJsonElement(GoogleInvitationPendingDetail.serializer(), it) }
        }.getOrNull()
        // Both a null parse and a detail with any other code end in ServerError(409, rawBody);
        // rawBody may itself be null.
        return if (parsed?.code == "invitation_pending") {
            SessionOutcome.InvitationPending(
                organizationName = parsed.organization_name,
                fullName = parsed.full_name,
            )
        } else {
            SessionOutcome.ServerError(409, errorBody)
        }
    }

    /** Non-throwing result of a credential attempt (login / signup / accept /
     *  password-reset accept). */
    sealed interface SessionOutcome {
        /** Authenticated AND profile loaded — proceed into the app. */
        data class Success(val me: UserMeResponse) : SessionOutcome

        /** Wrong email/password (401). */
        object InvalidCredentials : SessionOutcome

        /** The account has a pending invitation (Google 409).
         *  [organizationName] may be absent from the body. */
        data class InvitationPending(
            val organizationName: String?,
            val fullName: String?,
        ) : SessionOutcome

        /** signup with an email that already exists (409). */
        object EmailTaken : SessionOutcome

        /** Link unknown (404). */
        object LinkInvalid : SessionOutcome

        /** Link used or expired (410). */
        object LinkUsedOrExpired : SessionOutcome

        /** Too many attempts (429). */
        object RateLimited : SessionOutcome

        /** Any other server failure. */
        data class ServerError(val code: Int, val message: String? = null) : SessionOutcome

        /** Transport or unexpected failure. */
        data class NetworkError(val message: String) : SessionOutcome

        /** First-time Google user (428): the screen asks for a business name
         *  and retries [signInWithGoogle] with it. */
        object BusinessNameRequired : SessionOutcome
    }

    /** Non-throwing result of a link preview /auth/invitations/{token} · /auth/password-resets/{token}. */
    sealed interface PreviewOutcome<out T> {
        /**
         * The failure cases are PreviewOutcome<Nothing>; with the covariant out T, one object
         * serves every preview type.
         */
        data class Found<T>(val preview: T) : PreviewOutcome<T>
        object LinkInvalid : PreviewOutcome<Nothing>
        object LinkUsedOrExpired : PreviewOutcome<Nothing>
        data class ServerError(val code: Int) : PreviewOutcome<Nothing>
        data class NetworkError(val message: String) : PreviewOutcome<Nothing>
    }

    private companion object {
        const val TAG = "AuthRepository"
    }
}

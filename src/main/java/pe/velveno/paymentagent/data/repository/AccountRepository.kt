/*
 * Turns account-setting calls for full name, organization name and password into result values
 * instead of thrown exceptions. Name and organization writes run through update, which converts
 * HttpException status codes and other exceptions into UpdateOutcome. After a successful write,
 * the new profile is stored in the UserSessionStore reached through the factory. Password changes
 * read the Response status directly and map it to PasswordOutcome. For a 401, they check the
 * session snapshot to tell a rejected current password from an expired session.
 */
package pe.velveno.paymentagent.data.repository

import java.io.IOException
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.ChangePasswordRequest
import pe.velveno.paymentagent.data.remote.dto.OrganizationUpdateRequest
import pe.velveno.paymentagent.data.remote.dto.UserMeResponse
import pe.velveno.paymentagent.data.remote.dto.UserUpdateMeRequest
import retrofit2.HttpException

/**
 * Settings writes map HTTP status codes and network failures to outcomes
 * instead of throwing.
 */
class AccountRepository(
    private val apiClientFactory: ApiClientFactory,
) {
    /**
     * The getter asks the factory on every access instead of keeping its own reference, so it
     * always uses the factory's current store.
     */
    private val userSessionStore: UserSessionStore
        get() = apiClientFactory.userSessionStore

    /**
     * Holds one result per name or organization update; ServerError keeps the raw HTTP status and
     * NetworkError keeps the exception message or a default text.
     */
    sealed interface UpdateOutcome {
        data object Success : UpdateOutcome
        data object SessionExpired : UpdateOutcome
        data object Forbidden : UpdateOutcome
        data object ValidationError : UpdateOutcome
        data class ServerError(val code: Int) : UpdateOutcome
        data class NetworkError(val message: String) : UpdateOutcome
    }

    suspend fun updateFullName(fullName: String): UpdateOutcome =
        update {
            val updated = apiClientFactory.userApi().updateMe(UserUpdateMeRequest(fullName))
            // The store is written only after updateMe returns; if the call throws, update maps
            // the exception and the cached profile stays unchanged.
            userSessionStore.setProfile(updated)
        }

    suspend fun updateOrganizationName(name: String): UpdateOutcome =
        update {
            val updated = apiClientFactory.userApi().updateOrganization(OrganizationUpdateRequest(name))
            // A second request fetches the full profile, and runCatching swallows its failure so
            // the organization write that already succeeded still reports Success.
            val refreshed = runCatching { apiClientFactory.userApi().me() }.getOrNull()
            if (refreshed != null) {
                userSessionStore.setProfile(refreshed)
            } else {
                // When the refresh failed and no profile is cached, nothing is stored; otherwise
                // the cached profile is copied with only the returned organization name replaced.
                userSessionStore.getProfile()?.let { current ->
                    userSessionStore.setProfile(current.toMeResponse(updated.name))
                }
            }
        }

    /**
     * Password changes return an outcome per failure mode instead of a boolean:
     *
     * - WrongCurrentPassword → 401 while a user session exists
     * - NoPassword           → 400
     * - SessionExpired       → 401 without a user session
     * - Rate limited         → 429
     * - Validation           → 422
     */
    sealed interface PasswordOutcome {
        data object Success : PasswordOutcome
        data object WrongCurrentPassword : PasswordOutcome
        data object NoPassword : PasswordOutcome
        data object SessionExpired : PasswordOutcome
        data object ValidationError : PasswordOutcome
        data object RateLimited : PasswordOutcome
        data class ServerError(val code: Int) : PasswordOutcome
        data class NetworkError(val message: String) : PasswordOutcome
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): PasswordOutcome =
        try {
            val response = apiClientFactory.userApi().changePassword(
                ChangePasswordRequest(
                    currentPassword = currentPassword,
                    newPassword = newPassword,
                )
            )
            // isSuccessful is checked first, so any 2xx such as 204 is Success; codes not listed,
            // such as 403 or 500, become ServerError carrying that code.
            when {
                response.isSuccessful -> PasswordOutcome.Success
                response.code() == 400 -> PasswordOutcome.NoPassword
                response.code() == 401 -> {
                    // The session is read when the response arrives, so a session cleared during
                    // the request makes a 401 count as SessionExpired.
                    val snapshot = userSessionStore.snapshot.value
                    if (snapshot.hasUserSession) {
                        // Logged in but server rejected current_password.
                        PasswordOutcome.WrongCurrentPassword
                    } else {
                        // No user session → treat as expired session.
                        PasswordOutcome.SessionExpired
                    }
                }
                response.code() == 422 -> PasswordOutcome.ValidationError
                response.code() == 429 -> PasswordOutcome.RateLimited
                else -> PasswordOutcome.ServerError(response.code())
            }
        } catch (io: IOException) {
            // IOException is caught before the general Exception so transport failures get their
            // own fallback text when the message is null.
            PasswordOutcome.NetworkError(io.message ?: "Network error")
        } catch (error: Exception) {
            PasswordOutcome.NetworkError(error.message ?: "Unknown error")
        }

    /**
     * The block's return value is ignored; Success only means the block finished without throwing.
     * For example, an HttpException with code 404 becomes ServerError(404).
     */
    private suspend fun update(call: suspend () -> Unit): UpdateOutcome =
        try {
            call()
            UpdateOutcome.Success
        } catch (error: HttpException) {
            when (error.code()) {
                401 -> UpdateOutcome.SessionExpired
                403 -> UpdateOutcome.Forbidden
                422 -> UpdateOutcome.ValidationError
                else -> UpdateOutcome.ServerError(error.code())
            }
        } catch (io: IOException) {
            UpdateOutcome.NetworkError(io.message ?: "Network error")
        } catch (error: Exception) {
            // Any non-HTTP, non-IO exception is also reported as NetworkError, using "Unknown
            // error" when it has no message.
            UpdateOutcome.NetworkError(error.message ?: "Unknown error")
        }

    /*
     * Local fallback when refreshing the profile fails. Only the organization
     * name changes; the rest of the signed-in identity is kept intact.
     */
    private fun UserSessionStore.Profile.toMeResponse(organizationName: String): UserMeResponse =
        UserMeResponse(
            id = id,
            email = email,
            full_name = fullName,
            role = role,
            status = status,
            organization_id = organizationId,
            organization_name = organizationName,
            subscription_status = subscriptionStatus,
            has_password = hasPassword,
        )
}

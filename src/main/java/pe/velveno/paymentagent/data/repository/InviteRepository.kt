package pe.velveno.paymentagent.data.repository

import java.io.IOException
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.UserApi
import pe.velveno.paymentagent.data.remote.dto.InvitationLinkResponse
import pe.velveno.paymentagent.data.remote.dto.UserInviteRequest

/**
 * Backend adapter for inviting a team member: creates the user, then generates
 * an invitation link for it.
 */
class InviteRepository(
    private val apiClientFactory: ApiClientFactory
) {
    /** Outcome of a full invite attempt (create user + generate invitation link). */
    sealed interface Outcome {
        data class Success(val link: InvitationLinkResponse) : Outcome
        /** A user with that email already exists. */
        object EmailTaken : Outcome
        /** The server rejected the request; [message] says what to do. */
        data class Invalid(val message: String) : Outcome
        object RateLimited : Outcome
        data class ServerError(val code: Int) : Outcome
        data class NetworkError(val message: String) : Outcome
    }

    private val api: UserApi
        get() = apiClientFactory.userApi()

    /**
     * Invite [email] as [role] and generate a shareable invitation link.
     *
     * The user is created first, then the link is generated for the returned user id.
     */
    suspend fun invite(email: String, fullName: String, role: String): Outcome {
        return try {
            // The email and name are trimmed before sending, but the role is sent unchecked, so
            // callers should pass it through InviteRules first.
            val created = api.inviteUser(
                UserInviteRequest(
                    email = InviteRules.normalizeEmail(email),
                    fullName = fullName.trim(),
                    role = role
                )
            )
            when {
                // Both 200 and 201 count as created. A success body without an id becomes
                // ServerError carrying that success code.
                created.code() == 200 || created.code() == 201 -> {
                    created.body()?.id
                        ?.let { createLink(it) }
                        ?: Outcome.ServerError(created.code())
                }
                created.code() == 409 -> Outcome.EmailTaken
                created.code() == 429 -> Outcome.RateLimited
                // 400/422 and 403 all map to Invalid but carry different fixed messages, which
                // InviteRules.message shows verbatim.
                created.code() == 400 || created.code() == 422 -> Outcome.Invalid(
                    "Revisa el correo y el rol e inténtalo de nuevo."
                )
                created.code() == 403 -> Outcome.Invalid(
                    "Solo el dueño o un administrador puede invitar."
                )
                created.code() in 500..599 -> Outcome.ServerError(created.code())
                else -> Outcome.ServerError(created.code())
            }
        } catch (e: IOException) {
            // IOException is caught before the generic handler. Both yield NetworkError and differ
            // only in the fallback text.
            Outcome.NetworkError(e.message ?: "Network error")
        } catch (e: Exception) {
            Outcome.NetworkError(e.message ?: "Unknown error")
        }
    }

    /**
     * Generate the invitation link for the newly created [userId].
     */
    private suspend fun createLink(userId: String): Outcome {
        // Only 429 is told apart here; any other non-2xx, 4xx included, becomes ServerError.
        // Nothing here undoes the user already created by invite.
        val linked = api.createInvitationLink(userId)
        return when {
            linked.code() == 200 || linked.code() == 201 ->
                linked.body()?.let { Outcome.Success(it) } ?: Outcome.ServerError(linked.code())
            linked.code() == 429 -> Outcome.RateLimited
            linked.code() in 500..599 -> Outcome.ServerError(linked.code())
            else -> Outcome.ServerError(linked.code())
        }
    }
}

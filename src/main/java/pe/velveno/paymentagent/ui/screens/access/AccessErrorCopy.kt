/*
 * Turns the outcomes of authentication calls into the Spanish message a screen shows, with one
 * mapper each for login, signup, Google sign-in, link submission and link preview. Each mapper
 * returns null on success, a fixed constant for the failures that have copy in its flow, and
 * server(code) for server errors. Outcomes with no copy of their own in a flow fall back to
 * server(0). The link mappers also take a LinkKind, so the same expired-link outcome produces
 * different advice for a password reset than for an invitation. Nothing is stored between calls;
 * every mapper is a pure function of its arguments.
 */
package pe.velveno.paymentagent.ui.screens.access

import pe.velveno.paymentagent.data.repository.AuthRepository
import pe.velveno.paymentagent.data.repository.AuthRepository.SessionOutcome

/**
 * Plain-Spanish copy for every way the access flows can fail.
 *
 * The mappers are exhaustive `when`s over [AuthRepository.SessionOutcome],
 * so adding an outcome is a compile error here — the screens can never fall
 * back to showing a raw constant.
 */
object AccessErrorCopy {

    /**
     * Each of the five mappers returns this message for its NetworkError case.
     */
    const val NETWORK =
        "No se pudo conectar. Verifica tu conexión o la URL del servidor en Ajustes."
    const val INVALID_CREDENTIALS = "Correo o contraseña incorrectos."
    const val EMAIL_TAKEN = "Ya existe una cuenta con ese correo."
    const val LINK_INVALID = "Enlace no válido."
    const val LOGIN_RATE_LIMITED =
        "Demasiados intentos de inicio de sesión. Espera unos minutos e inténtalo de nuevo."
    const val RESET_LINK_USED_OR_EXPIRED =
        "Este enlace ya se usó o venció. Pídele al propietario o a un administrador que genere uno nuevo desde Usuarios — toma un segundo."
    const val INVITATION_LINK_USED_OR_EXPIRED =
        "Este enlace ya se usó o venció. Pídele a quien te invitó que genere uno nuevo desde Usuarios — toma un segundo."
    const val SIGNUP_RATE_LIMITED =
        "Demasiados registros desde esta red. Inténtalo más tarde."
    const val GOOGLE_REJECTED =
        "Google no pudo confirmar tu cuenta. Inténtalo de nuevo o entra con tu correo."
    const val GOOGLE_NOT_CONFIGURED_ON_SERVER =
        "Este servidor no tiene habilitado el acceso con Google. Entra con tu correo."
    const val GOOGLE_RATE_LIMITED =
        "Demasiados intentos desde esta red. Inténtalo más tarde."
    const val GOOGLE_TOKEN_LOST =
        "Se perdió la respuesta de Google. Vuelve a elegir tu cuenta."
    const val GOOGLE_INVITATION_PENDING =
        "Ese correo tiene una invitación pendiente. Vuelve atrás y acéptala para entrar."
    const val GOOGLE_UNAVAILABLE =
        "Google no está disponible en este teléfono."

    /**
     * The code is placed inside the text as is, so server(0) reads "error (0)". That is what a
     * user sees for any outcome without flow-specific copy.
     */
    fun server(code: Int): String =
        "El servidor respondió con un error ($code). Inténtalo de nuevo."

    /**
     * A null result means there is nothing to show, so callers can clear the error state directly
     * from the return value.
     */
    fun forLogin(outcome: SessionOutcome): String? = when (outcome) {
        is SessionOutcome.Success -> null
        SessionOutcome.InvalidCredentials -> INVALID_CREDENTIALS
        // These outcomes have no login wording and share the generic server(0) message.
        SessionOutcome.EmailTaken,
        SessionOutcome.BusinessNameRequired,
        is SessionOutcome.InvitationPending,
        SessionOutcome.LinkInvalid,
        SessionOutcome.LinkUsedOrExpired -> server(0)
        // forLink also returns this login rate-limit text.
        SessionOutcome.RateLimited -> LOGIN_RATE_LIMITED
        is SessionOutcome.NetworkError -> NETWORK
        is SessionOutcome.ServerError -> server(outcome.code)
    }

    fun forSignup(outcome: SessionOutcome): String? = when (outcome) {
        is SessionOutcome.Success -> null
        // Only signup and Google map EmailTaken to dedicated copy; login and link flows show
        // server(0) instead.
        SessionOutcome.EmailTaken -> EMAIL_TAKEN
        SessionOutcome.RateLimited -> SIGNUP_RATE_LIMITED
        is SessionOutcome.NetworkError -> NETWORK
        is SessionOutcome.ServerError -> server(outcome.code)
        SessionOutcome.InvalidCredentials,
        SessionOutcome.BusinessNameRequired,
        is SessionOutcome.InvitationPending,
        SessionOutcome.LinkInvalid,
        SessionOutcome.LinkUsedOrExpired -> server(0)
    }

    /**
     * Google uses its own wording for rejection and rate limiting, and special-cases two status
     * codes before the generic fallback.
     */
    fun forGoogle(outcome: SessionOutcome): String? = when (outcome) {
        is SessionOutcome.Success -> null
        SessionOutcome.InvalidCredentials -> GOOGLE_REJECTED
        SessionOutcome.RateLimited -> GOOGLE_RATE_LIMITED
        is SessionOutcome.NetworkError -> NETWORK
        // A 503 means Google sign-in is not enabled on this server.
        is SessionOutcome.ServerError -> when (outcome.code) {
            // For example, ServerError(503) gives the "not enabled" message, while
            // ServerError(500) gives server(500).
            503 -> GOOGLE_NOT_CONFIGURED_ON_SERVER
            else -> server(outcome.code)
        }
        SessionOutcome.EmailTaken -> EMAIL_TAKEN
        is SessionOutcome.InvitationPending -> GOOGLE_INVITATION_PENDING
        // A missing business name is reported as a 428.
        SessionOutcome.BusinessNameRequired -> server(428)
        SessionOutcome.LinkInvalid,
        SessionOutcome.LinkUsedOrExpired -> server(0)
    }

    /**
     * The outcome alone chooses the branch; kind matters only when the link is used or expired.
     */
    fun forLink(outcome: SessionOutcome, kind: LinkKind): String? = when (outcome) {
        is SessionOutcome.Success -> null
        SessionOutcome.LinkInvalid -> LINK_INVALID
        SessionOutcome.LinkUsedOrExpired -> when (kind) {
            // The reset text sends the user to the owner or an administrator, while the invitation
            // text sends them to whoever invited them.
            LinkKind.PASSWORD_RESET -> RESET_LINK_USED_OR_EXPIRED
            LinkKind.INVITATION -> INVITATION_LINK_USED_OR_EXPIRED
        }
        SessionOutcome.RateLimited -> LOGIN_RATE_LIMITED
        is SessionOutcome.NetworkError -> NETWORK
        is SessionOutcome.ServerError -> server(outcome.code)
        // Credential, email and invitation outcomes have no link wording here and fall back to
        // server(0).
        SessionOutcome.InvalidCredentials,
        SessionOutcome.EmailTaken,
        SessionOutcome.BusinessNameRequired,
        is SessionOutcome.InvitationPending -> server(0)
    }

    /**
     * Plain-Spanish copy for a failed link preview.
     */
    fun forPreview(outcome: AuthRepository.PreviewOutcome<*>, kind: LinkKind): String? {
        // The star projection lets any payload type through, since Found is only matched and never
        // read. The link branches repeat forLink's, so previewing a link and submitting it show
        // the same text for the same failure.
        return when (outcome) {
            is AuthRepository.PreviewOutcome.Found -> null
            AuthRepository.PreviewOutcome.LinkInvalid -> LINK_INVALID
            AuthRepository.PreviewOutcome.LinkUsedOrExpired -> when (kind) {
                LinkKind.PASSWORD_RESET -> RESET_LINK_USED_OR_EXPIRED
                LinkKind.INVITATION -> INVITATION_LINK_USED_OR_EXPIRED
            }
            is AuthRepository.PreviewOutcome.NetworkError -> NETWORK
            is AuthRepository.PreviewOutcome.ServerError -> server(outcome.code)
        }
    }
}

package pe.velveno.paymentagent.data.repository

import kotlin.text.Regex

/**
 * Pure invite validation and role mapping.
 *
 * Role mapping:
 *  - UI "Administrador" → API "admin"
 *  - UI "Miembro"       → API "member"
 *  - "owner" is not invitable from the UI.
 */
object InviteRules {

    const val ROLE_ADMIN = "admin"
    const val ROLE_MEMBER = "member"
    const val ROLE_OWNER = "owner"

    /** All known roles, owner included. */
    val VALID_ROLES: Set<String> = setOf(ROLE_OWNER, ROLE_ADMIN, ROLE_MEMBER)

    /** Roles selectable from the modal UI. Owner is excluded by construction. */
    val INVITABLE_ROLES: List<String> = listOf(ROLE_ADMIN, ROLE_MEMBER)

    // Non-empty local part, an `@`, a domain and a TLD, with no whitespace.
    private val EMAIL_REGEX = Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""")
    const val MAX_NAME_LENGTH = 120

    /**
     * Only trims; letter case is kept as typed.
     */
    fun normalizeEmail(raw: String): String = raw.trim()

    fun isValidEmail(raw: String): Boolean = EMAIL_REGEX.matches(normalizeEmail(raw))

    /**
     * Length is counted after trimming: "   " gives 0 and fails, 120 characters pass and 121 fail.
     */
    fun isValidName(raw: String): Boolean = raw.trim().length in 1..MAX_NAME_LENGTH

    /**
     * Checks against VALID_ROLES, which includes owner, so "owner" passes here and in canSubmit;
     * only INVITABLE_ROLES leaves it out.
     */
    fun isValidRole(role: String): Boolean = role in VALID_ROLES

    /** All three fields must pass before the invite can be submitted. */
    fun canSubmit(email: String, fullName: String, role: String): Boolean =
        isValidEmail(email) && isValidName(fullName) && isValidRole(role)

    /** Spanish label for [role]; unknown roles are returned unchanged. */
    fun roleLabel(role: String): String = when (role) {
        ROLE_ADMIN -> "Administrador"
        ROLE_MEMBER -> "Miembro"
        // Not invitable from the UI, but still given a label.
        ROLE_OWNER -> "Propietario"
        else -> role
    }

    /**
     * User-facing message for an invite [Outcome]. Returns null for [Outcome.Success].
     */
    fun message(outcome: InviteRepository.Outcome): String? = when (outcome) {
        is InviteRepository.Outcome.Success -> null
        InviteRepository.Outcome.EmailTaken -> "Ese correo ya pertenece a alguien de tu equipo."
        InviteRepository.Outcome.RateLimited ->
            "Demasiadas invitaciones seguidas. Inténtalo de nuevo en un momento."
        is InviteRepository.Outcome.Invalid -> outcome.message
        is InviteRepository.Outcome.NetworkError ->
            "No se pudo conectar. Verifica tu conexión o la URL del servidor en Ajustes."
        is InviteRepository.Outcome.ServerError ->
            "El servidor respondió con un error (${outcome.code}). Inténtalo de nuevo."
    }
}

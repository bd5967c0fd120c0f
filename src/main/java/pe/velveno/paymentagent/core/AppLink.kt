package pe.velveno.paymentagent.core

/** Enlaces entrantes de invitación o de restablecimiento de contraseña. */
sealed interface AppLink {
    /**
     * Taken from the second path segment and never blank.
     */
    val token: String

    data class Invitation(override val token: String) : AppLink
    data class PasswordReset(override val token: String) : AppLink
}

package pe.velveno.paymentagent.ui.screens.access

/**
 * Reglas de validación/normalización del flujo de acceso, separadas de la UI.
 */
object AccessFormRules {
    /** Sin requisito de mayúscula/número: solo la longitud mínima. */
    const val MIN_PASSWORD_LENGTH = 8
    const val MAX_PASSWORD_LENGTH = 128

    /** Copy de ayuda para el campo de contraseña. */
    const val PASSWORD_HINT = "Mínimo $MIN_PASSWORD_LENGTH caracteres."

    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun normalizeEmail(raw: String): String = raw.trim().lowercase()

    fun isEmailValid(raw: String): Boolean = EMAIL.matches(normalizeEmail(raw))

    /**
     * Both bounds are inclusive: lengths 8 through 128 pass.
     */
    fun isPasswordAcceptable(password: String): Boolean =
        password.length >= MIN_PASSWORD_LENGTH && password.length <= MAX_PASSWORD_LENGTH

    /** True solo cuando el usuario empezó a escribir y aún no llega al mínimo. */
    fun showsPasswordTooShort(password: String): Boolean =
        password.isNotEmpty() && password.length < MIN_PASSWORD_LENGTH

    /**
     * Login checks only presence, not email format or password length.
     */
    fun canSubmitLogin(email: String, password: String, isBusy: Boolean): Boolean =
        !isBusy && email.isNotBlank() && password.isNotEmpty()

    fun canSubmitSignup(
        businessName: String,
        fullName: String,
        email: String,
        password: String,
        isBusy: Boolean,
    ): Boolean =
        !isBusy &&
            businessName.isNotBlank() &&
            fullName.isNotBlank() &&
            isEmailValid(email) &&
            isPasswordAcceptable(password)

    /** Solo el nombre de la organización es obligatorio. */
    fun canSubmitBusinessName(businessName: String, isBusy: Boolean): Boolean =
        !isBusy && businessName.isNotBlank()

    /** Solo la nueva contraseña, validada contra los límites de longitud. */
    fun canSubmitLinkPassword(password: String, isBusy: Boolean): Boolean =
        !isBusy && isPasswordAcceptable(password)

    /** Primera palabra del nombre completo, o null si está vacío. */
    fun firstName(fullName: String?): String? =
        fullName?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.takeIf { it.isNotBlank() }

    /** Inicial del avatar: primera letra del nombre, o del email, o "?". */
    fun avatarInitial(fullName: String?, email: String?): String {
        // A blank full name falls back to the email. If both are missing the source is "" and the
        // result is "?".
        val source = fullName?.trim()?.takeIf { it.isNotEmpty() } ?: email?.trim().orEmpty()
        return source.firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    }
}

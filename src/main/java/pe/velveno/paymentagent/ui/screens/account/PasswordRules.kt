package pe.velveno.paymentagent.ui.screens.account

/** Reglas del formulario de cambio de contraseña: los mismos límites que el servidor (8 a 128). */
object PasswordRules {
    const val MIN_LENGTH = 8
    const val MAX_LENGTH = 128

    /** Copy de ayuda bajo la contraseña nueva. */
    const val HINT = "Mínimo $MIN_LENGTH caracteres."

    fun isAcceptable(password: String): Boolean = password.length in MIN_LENGTH..MAX_LENGTH

    /** La repetición ya escrita no coincide con la nueva. */
    fun repeatMismatch(newPassword: String, repeatPassword: String): Boolean =
        repeatPassword.isNotEmpty() && repeatPassword != newPassword

    fun canSubmit(currentPassword: String, newPassword: String, repeatPassword: String): Boolean =
        currentPassword.isNotEmpty() && isAcceptable(newPassword) && repeatPassword == newPassword
}

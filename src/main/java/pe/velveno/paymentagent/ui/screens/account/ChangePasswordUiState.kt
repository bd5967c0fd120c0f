/*
 * Holds everything the change-password form shows: the three typed passwords, a show flag per
 * field, and submission progress, error and success; the defaults describe an empty, idle form.
 */
package pe.velveno.paymentagent.ui.screens.account

data class ChangePasswordUiState(
    val currentPassword: String = "",
    val newPassword: String = "",
    val repeatPassword: String = "",
    val showCurrent: Boolean = false,
    val showNew: Boolean = false,
    val showRepeat: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
) {
    /**
     * Recomputed on each read, this is false while submitting, whatever PasswordRules.canSubmit
     * decides for the three fields.
     */
    val canSubmit: Boolean
        get() = !submitting && PasswordRules.canSubmit(currentPassword, newPassword, repeatPassword)
}

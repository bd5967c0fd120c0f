/*
 * Immutable login form state; the defaults mean empty fields, no error and Google sign-in offered.
 */
package pe.velveno.paymentagent.ui.screens.access

data class LoginUiState(
    val email: String = "",
    val password: String = "",
    val isPasswordVisible: Boolean = false,
    val isSubmitting: Boolean = false,
    val isGoogleInProgress: Boolean = false,
    val errorMessage: String? = null,
    val googleAvailable: Boolean = true,
    val googleNotice: String? = null,
    val prefillApplied: Boolean = false,
) {
    /**
     * True while either submission or Google sign-in runs, so false and true give true.
     */
    val isBusy: Boolean
        get() = isSubmitting || isGoogleInProgress

    /**
     * Recomputed on each read by AccessFormRules, which gets isBusy along with both fields.
     */
    val canSubmit: Boolean
        get() = AccessFormRules.canSubmitLogin(email, password, isBusy)
}

package pe.velveno.paymentagent.ui.screens.access

/**
 * Estado del formulario de acceso por enlace: se consulta el enlace y luego solo se elige
 * contraseña. Los datos de la persona llegan en `preview`.
 */
data class LinkFlowUiState(
    /** Consultando el enlace al abrir la pantalla. */
    val isLoading: Boolean = true,
    /** Vista previa del enlace, presente si el enlace se validó. */
    val preview: LinkPreview? = null,
    /**
     * Error al validar el enlace. `null` si se puede usar. Distinto de [errorMessage], que es un
     * error al enviar la contraseña.
     */
    val linkError: String? = null,
    val password: String = "",
    val isPasswordVisible: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * Computed on each read instead of stored, so it always follows password and isSubmitting.
     * Being outside the constructor, it stays out of copy() and equals().
     */
    val canSubmit: Boolean
        get() = AccessFormRules.canSubmitLinkPassword(password, isSubmitting)

    /**
     * Also derived on each read, from password alone.
     */
    val showsPasswordTooShort: Boolean
        get() = AccessFormRules.showsPasswordTooShort(password)
}

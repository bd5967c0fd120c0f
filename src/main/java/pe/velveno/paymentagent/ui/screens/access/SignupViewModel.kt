package pe.velveno.paymentagent.ui.screens.access

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.AuthRepository

/**
 * `canSubmit` and the too-short hint are computed from the fields on every read, never stored.
 */
data class SignupUiState(
    val businessName: String = "",
    val fullName: String = "",
    val email: String = "",
    val password: String = "",
    val isPasswordVisible: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
) {
    val canSubmit: Boolean
        get() = AccessFormRules.canSubmitSignup(businessName, fullName, email, password, isSubmitting)

    val showsPasswordTooShort: Boolean
        get() = AccessFormRules.showsPasswordTooShort(password)
}

/** Alta de un negocio nuevo con su propietario; al terminar la sesión queda abierta. */
class SignupViewModel : ViewModel() {

    private val authRepository: AuthRepository get() = AppContainer.get().authRepository

    private val _uiState = MutableStateFlow(SignupUiState())
    val uiState: StateFlow<SignupUiState> = _uiState.asStateFlow()

    /**
     * Every field edit clears `errorMessage`, so a server error disappears as soon as the form
     * changes.
     */
    fun onBusinessNameChange(value: String) = _uiState.update { it.copy(businessName = value, errorMessage = null) }

    fun onFullNameChange(value: String) = _uiState.update { it.copy(fullName = value, errorMessage = null) }

    fun onEmailChange(value: String) = _uiState.update { it.copy(email = value, errorMessage = null) }

    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value, errorMessage = null) }

    fun togglePasswordVisibility() = _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }

    fun submit(deviceFingerprint: String?, onSignedUp: () -> Unit) {
        // The snapshot taken here is what gets sent; edits made while the request runs are not
        // included.
        val current = _uiState.value
        if (!current.canSubmit) return
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            // The email is normalized and both names are trimmed before sending; a null
            // fingerprint is sent as an empty string.
            val outcome = authRepository.signUp(
                email = AccessFormRules.normalizeEmail(current.email),
                password = current.password,
                fullName = current.fullName.trim(),
                businessName = current.businessName.trim(),
                deviceFingerprint = deviceFingerprint.orEmpty(),
            )
            if (outcome is AuthRepository.SessionOutcome.Success) {
                // On success the password is wiped from state before `onSignedUp` runs.
                _uiState.update { it.copy(isSubmitting = false, password = "") }
                onSignedUp()
            } else {
                _uiState.update { it.copy(isSubmitting = false, errorMessage = AccessErrorCopy.forSignup(outcome)) }
            }
        }
    }
}

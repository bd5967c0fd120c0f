package pe.velveno.paymentagent.ui.screens.access

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.BuildConfig
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.AuthRepository

/**
 * Entrada principal del negocio: correo y contraseña, más Google. El correo se
 * normaliza con `AccessFormRules` y los errores se traducen con `AccessErrorCopy`.
 */
class LoginViewModel : ViewModel() {

    /**
     * Resolved on every access rather than stored when the ViewModel is built.
     */
    private val appContainer: AppContainer get() = AppContainer.get()
    private val authRepository get() = appContainer.authRepository

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Llena el correo recordado una sola vez y solo si el campo sigue vacío.
     * No pisa lo que el usuario ya tipeó.
     */
    fun applyPrefill(email: String?) {
        // Null or blank input returns before the update, so it does not use up the one-time
        // prefill.
        if (email.isNullOrBlank()) return
        _uiState.update {
            // Once prefillApplied is set, or the user has typed anything, the state is returned
            // unchanged and later calls do nothing.
            if (it.prefillApplied || it.email.isNotBlank()) it
            else it.copy(email = email, prefillApplied = true)
        }
    }

    fun onEmailChange(value: String) {
        // Any edit clears the previous error so a stale message does not stay next to new input.
        _uiState.update { it.copy(email = value, errorMessage = null) }
    }

    fun onPasswordChange(value: String) {
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun onTogglePasswordVisibility() {
        _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    fun submit(onSignedIn: () -> Unit) {
        // The snapshot taken here is what gets sent. Edits made while the request runs do not
        // change the credentials in flight.
        val current = _uiState.value
        // Submissions are ignored unless the current state reports canSubmit.
        if (!current.canSubmit) return

        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            when (
                val outcome = authRepository.signIn(
                    email = AccessFormRules.normalizeEmail(current.email),
                    password = current.password,
                )
            ) {
                is AuthRepository.SessionOutcome.Success -> {
                    // La contraseña ya cumplió su función; se limpia del estado.
                    _uiState.update { it.copy(isSubmitting = false, password = "") }
                    // Called only after isSubmitting is cleared and the password is wiped.
                    onSignedIn()
                }

                else -> _uiState.update {
                    it.copy(isSubmitting = false, errorMessage = AccessErrorCopy.forLogin(outcome))
                }
            }
        }
    }

    /**
     * - Cuenta ya vinculada: entra directo (`SignedIn`).
     * - Cuenta sin empresa pero con correo ya invitado: `InvitationFound`, con el
     *   `idToken` y el perfil completado con el nombre y la empresa de la invitación.
     * - Cuenta sin empresa y sin invitación vigente: `NeedsBusiness`, con el
     *   `idToken` para completar el alta por el camino de empresa nueva.
     */
    fun continueWithGoogle(
        context: Context,
        onOutcome: (GoogleOutcome) -> Unit,
    ) {
        // A second tap during any request is dropped. After an Unavailable result, googleAvailable
        // stays false, so this returns for the rest of this ViewModel's life.
        if (_uiState.value.isBusy || !_uiState.value.googleAvailable) return
        _uiState.update { it.copy(isGoogleInProgress = true, errorMessage = null, googleNotice = null) }

        viewModelScope.launch {
            val result = GoogleSignInLauncher.signIn(context, BuildConfig.GOOGLE_SERVER_CLIENT_ID)

            // Cancelling only stops the progress indicator and shows neither an error nor a
            // notice.
            if (result == GoogleSignInLauncher.Result.Cancelled) {
                _uiState.update { it.copy(isGoogleInProgress = false) }
                return@launch
            }
            // Unavailable turns the Google option off, unlike Failed.
            if (result is GoogleSignInLauncher.Result.Unavailable) {
                _uiState.update {
                    it.copy(
                        isGoogleInProgress = false,
                        googleAvailable = false,
                        googleNotice = result.message,
                    )
                }
                return@launch
            }
            // Failed shows its notice but keeps Google available so the user can retry.
            if (result is GoogleSignInLauncher.Result.Failed) {
                _uiState.update { it.copy(isGoogleInProgress = false, googleNotice = result.message) }
                return@launch
            }

            // Only Success can reach this point. The throw fires only if Result gains another
            // variant that is not handled above.
            if (result !is GoogleSignInLauncher.Result.Success) throw NoWhenBranchMatchedException()
            val profile = AccessFlowViewModel.GoogleProfile(
                email = result.email,
                fullName = result.displayName,
            )

            // The same idToken is passed on to the next step so the account can be completed
            // without asking Google again.
            when (val outcome = authRepository.signInWithGoogle(result.idToken)) {
                is AuthRepository.SessionOutcome.Success -> {
                    _uiState.update { it.copy(isGoogleInProgress = false, password = "") }
                    onOutcome(GoogleOutcome.SignedIn)
                }

                AuthRepository.SessionOutcome.BusinessNameRequired -> {
                    _uiState.update { it.copy(isGoogleInProgress = false) }
                    onOutcome(
                        GoogleOutcome.NeedsBusiness(idToken = result.idToken, profile = profile),
                    )
                }

                is AuthRepository.SessionOutcome.InvitationPending -> {
                    _uiState.update { it.copy(isGoogleInProgress = false) }
                    // La invitación manda para nombre y empresa; si no trae nombre
                    // se usa el de la cuenta Google.
                    onOutcome(
                        GoogleOutcome.InvitationFound(
                            idToken = result.idToken,
                            profile = profile.copy(
                                fullName = outcome.fullName?.takeIf { it.isNotBlank() }
                                    ?: profile.fullName,
                                organizationName = outcome.organizationName,
                            ),
                        ),
                    )
                }

                else -> _uiState.update {
                    it.copy(
                        isGoogleInProgress = false,
                        errorMessage = AccessErrorCopy.forGoogle(outcome),
                    )
                }
            }
        }
    }

    /** Resultados de entregar al navegador de UI el siguiente paso del login con Google. */
    sealed interface GoogleOutcome {
        /** Sesión iniciada. */
        object SignedIn : GoogleOutcome

        /** No hay invitación: hay que crear la empresa antes de abrir la sesión. */
        data class NeedsBusiness(
            val idToken: String,
            val profile: AccessFlowViewModel.GoogleProfile,
        ) : GoogleOutcome

        /** Hay una invitación vigente a nombre de este correo. */
        data class InvitationFound(
            val idToken: String,
            val profile: AccessFlowViewModel.GoogleProfile,
        ) : GoogleOutcome
    }

}

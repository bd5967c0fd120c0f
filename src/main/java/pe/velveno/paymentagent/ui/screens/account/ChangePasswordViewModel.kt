package pe.velveno.paymentagent.ui.screens.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.AccountRepository

/**
 * Cambio de contraseña del usuario.
 *
 * Flujo: el usuario tipea la actual + nueva + repetición, y al enviar se llama al
 * repositorio. En éxito el estado se reinicia marcado como exitoso; en error se
 * muestra el motivo y los campos quedan listos para reintentar.
 */
class ChangePasswordViewModel : ViewModel() {

    private val appContainer: AppContainer
        get() = AppContainer.get()
    /**
     * Built on first use, normally the first submit, and then reused for the life of the
     * ViewModel.
     */
    private val accountRepository: AccountRepository by lazy {
        AccountRepository(appContainer.apiClientFactory)
    }

    private val _uiState = MutableStateFlow(ChangePasswordUiState())
    val uiState: StateFlow<ChangePasswordUiState> = _uiState.asStateFlow()

    // Cada edición de un campo descarta el mensaje y la marca de éxito anteriores.
    fun onCurrentChange(value: String) {
        // Editing does not touch submitting, so a pending request still finishes and overwrites
        // error and success.
        _uiState.update { it.copy(currentPassword = value, error = null, success = false) }
    }

    fun onNewChange(value: String) {
        _uiState.update { it.copy(newPassword = value, error = null, success = false) }
    }

    fun onRepeatChange(value: String) {
        _uiState.update { it.copy(repeatPassword = value, error = null, success = false) }
    }

    /** Alterna la visibilidad del campo "contraseña actual". */
    fun toggleShowCurrent() = _uiState.update { it.copy(showCurrent = !it.showCurrent) }

    /** Alterna la visibilidad del campo "contraseña nueva". */
    fun toggleShowNew() = _uiState.update { it.copy(showNew = !it.showNew) }

    /** Alterna la visibilidad del campo "repetir contraseña". */
    fun toggleShowRepeat() = _uiState.update { it.copy(showRepeat = !it.showRepeat) }

    /** Envía el cambio al backend. No-op si [ChangePasswordUiState.canSubmit] es false. */
    fun submit() {
        // The request uses this snapshot, so edits made while it is in flight are never sent.
        val snapshot = _uiState.value
        if (!snapshot.canSubmit) return
        _uiState.update { it.copy(submitting = true, error = null, success = false) }
        viewModelScope.launch {
            val outcome = accountRepository.changePassword(
                currentPassword = snapshot.currentPassword,
                newPassword = snapshot.newPassword,
            )
            // This runs against the state current at completion, not the snapshot, so fields typed
            // during the request survive an error.
            _uiState.update {
                if (outcome == AccountRepository.PasswordOutcome.Success) {
                    // A fresh state also resets the three visibility toggles and discards any
                    // edits made during the request.
                    ChangePasswordUiState(success = true) // limpia campos y marca el éxito
                } else {
                    // Fields are kept so the user can correct and resubmit without retyping.
                    it.copy(submitting = false, error = messageFor(outcome))
                }
            }
        }
    }

    /** Texto de error que se muestra al usuario para cada resultado del cambio. */
    private fun messageFor(outcome: AccountRepository.PasswordOutcome): String = when (outcome) {
        // Needed only to keep the when exhaustive over every outcome.
        AccountRepository.PasswordOutcome.Success ->
            "" // no se usa: el éxito limpia el estado entero

        AccountRepository.PasswordOutcome.WrongCurrentPassword ->
            "La contraseña actual no es correcta."

        AccountRepository.PasswordOutcome.NoPassword ->
            "Tu cuenta entra con Google y no tiene contraseña que cambiar."

        AccountRepository.PasswordOutcome.SessionExpired ->
            "Tu sesión venció. Vuelve a ingresar e inténtalo de nuevo."

        AccountRepository.PasswordOutcome.ValidationError ->
            "La nueva contraseña debe tener entre 8 y 128 caracteres."

        AccountRepository.PasswordOutcome.RateLimited ->
            "Demasiados intentos. Espera unos minutos e inténtalo de nuevo."

        is AccountRepository.PasswordOutcome.NetworkError ->
            "No se pudo conectar. Revisa tu conexión e inténtalo de nuevo."

        is AccountRepository.PasswordOutcome.ServerError ->
            "El servidor respondió con un error (${outcome.code}). Inténtalo de nuevo."
    }
}

package pe.velveno.paymentagent.ui.screens.team

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.InviteRepository
import pe.velveno.paymentagent.data.repository.InviteRules

/**
 * ViewModel del flujo "Invitar miembro": validación reactiva (enlazada con [InviteRules]), llamada
 * al repositorio y generación del enlace de invitación.
 */
class InviteTeamViewModel : ViewModel() {

    /**
     * Looked up through AppContainer.get() on every access, not stored.
     */
    private val appContainer: AppContainer
        get() = AppContainer.get()
    /**
     * Built on first use, so no repository exists until it is needed.
     */
    private val repository by lazy { InviteRepository(appContainer.apiClientFactory) }

    private val _uiState = MutableStateFlow(InviteTeamUiState())
    val uiState: StateFlow<InviteTeamUiState> = _uiState.asStateFlow()

    /** Indica si el perfil en sesión es owner o admin. */
    fun isOwnerOrAdmin(): Boolean =
        appContainer.apiClientFactory.userSessionStore.getProfile()?.isOwnerOrAdmin() == true

    /**
     * Editing any field drops the previous error message.
     */
    fun setEmail(value: String) = _uiState.update { it.copy(email = value, errorMessage = null) }

    fun setFullName(value: String) = _uiState.update { it.copy(fullName = value, errorMessage = null) }

    fun setRole(role: String) = _uiState.update { it.copy(role = role, errorMessage = null) }

    /**
     * Valida reactivamente (vía [InviteRules.canSubmit] con [InviteTeamUiState.canSubmit]) y luego crea
     * la invitación. En éxito guarda el enlace.
     */
    fun submit() {
        // Snapshot taken before launching, so the request sends the values from the moment of the
        // tap.
        val state = _uiState.value
        if (!state.canSubmit) return
        // Set before launching so canSubmit turns false and a second tap returns early.
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            // Every outcome other than Success clears the link and shows InviteRules.message.
            when (val outcome = repository.invite(state.email, state.fullName, state.role)) {
                is InviteRepository.Outcome.Success ->
                    _uiState.update { it.copy(isSubmitting = false, link = outcome.link) }
                else ->
                    _uiState.update { it.copy(isSubmitting = false, link = null, errorMessage = InviteRules.message(outcome)) }
            }
        }
    }

    /** Reinicia el formulario para invitar a otra persona. */
    fun inviteAnother() {
        // Replaces the whole state, so the form is back to its defaults.
        _uiState.value = InviteTeamUiState()
    }
}

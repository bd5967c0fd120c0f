/*
 * Drives the screen for a tokenized invitation or password-reset link, with all UI state held in
 * one StateFlow. load checks the token through the repository preview call and fills either a
 * preview or a link error. retry forces load to run again for the same link. Password edits and
 * visibility toggles change only the form fields. submit sends the current password for the link
 * kind: success clears the password and calls back, dead-token outcomes become link errors, and
 * other failures become form errors.
 */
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

class LinkFlowViewModel : ViewModel() {

    /**
     * The getter looks up the container on every access instead of caching the repository.
     */
    private val authRepository: AuthRepository get() = AppContainer.get().authRepository

    private val _uiState = MutableStateFlow(LinkFlowUiState())
    val uiState: StateFlow<LinkFlowUiState> = _uiState.asStateFlow()

    /**
     * Holds the last (kind, token) pair passed to load, so repeated calls with the same pair are
     * skipped until retry clears it.
     */
    private var loadedKey: Pair<LinkKind, String>? = null

    /** Idempotente por (kind, token): solo la primera llamada ejecuta la validación. */
    fun load(kind: LinkKind, token: String) {
        val key = kind to token
        if (loadedKey == key) return
        loadedKey = key

        // Replaces the whole state rather than copying it, so a new link starts with an empty
        // password and no old errors.
        _uiState.value = LinkFlowUiState(isLoading = true)
        viewModelScope.launch {
            // A blank token never reaches the repository; it goes straight to the invalid-link
            // error.
            if (token.isBlank()) {
                _uiState.update { it.copy(isLoading = false, linkError = AccessErrorCopy.LINK_INVALID) }
                return@launch
            }
            // Both preview responses are mapped to the common LinkPreview, so a single when below
            // handles either link kind.
            val outcome = when (kind) {
                LinkKind.INVITATION -> authRepository.previewInvitation(token)
                    .map { p -> LinkPreview(p.email, p.full_name, p.organization_name) }
                LinkKind.PASSWORD_RESET -> authRepository.previewPasswordReset(token)
                    .map { p -> LinkPreview(p.email, p.full_name, p.organization_name) }
            }
            when (outcome) {
                is AuthRepository.PreviewOutcome.Found -> _uiState.update {
                    it.copy(isLoading = false, preview = outcome.preview)
                }
                else -> _uiState.update {
                    it.copy(isLoading = false, linkError = AccessErrorCopy.forPreview(outcome, kind))
                }
            }
        }
    }

    fun retry(kind: LinkKind, token: String) {
        // Clearing the key first is required, since load would otherwise return early for the same
        // pair.
        loadedKey = null
        load(kind, token)
    }

    fun onPasswordChange(value: String) {
        // Typing dismisses any earlier submit error.
        _uiState.update { it.copy(password = value, errorMessage = null) }
    }

    fun onTogglePasswordVisibility() {
        _uiState.update { it.copy(isPasswordVisible = !it.isPasswordVisible) }
    }

    /**
     * Envía la definición de contraseña. Ante éxito limpia la contraseña
     * y notifica por [onAccepted].
     */
    fun submit(kind: LinkKind, token: String, onAccepted: () -> Unit) {
        // Snapshot taken before launching, so the password sent is the one present at call time.
        val state = _uiState.value
        if (!state.canSubmit) return
        _uiState.update { it.copy(isSubmitting = true, errorMessage = null) }
        viewModelScope.launch {
            val outcome = when (kind) {
                LinkKind.INVITATION -> authRepository.acceptInvitation(token, state.password)
                LinkKind.PASSWORD_RESET -> authRepository.acceptPasswordReset(token, state.password)
            }
            when (outcome) {
                is AuthRepository.SessionOutcome.Success -> {
                    _uiState.update { it.copy(isSubmitting = false, password = "") }
                    onAccepted()
                }
                // El token dejó de ser válido: se muestra como error del enlace.
                AuthRepository.SessionOutcome.LinkInvalid, AuthRepository.SessionOutcome.LinkUsedOrExpired -> _uiState.update {
                    it.copy(isSubmitting = false, linkError = AccessErrorCopy.forLink(outcome, kind))
                }
                else -> _uiState.update {
                    it.copy(isSubmitting = false, errorMessage = AccessErrorCopy.forLink(outcome, kind))
                }
            }
        }
    }

    /** Reinterpreta el tipo de preview; los errores de red y servidor pasan sin cambios. */
    private inline fun <T, R> AuthRepository.PreviewOutcome<T>.map(
        transform: (T) -> R,
    ): AuthRepository.PreviewOutcome<R> = when (val o = this) {
        is AuthRepository.PreviewOutcome.Found -> AuthRepository.PreviewOutcome.Found(transform(o.preview))
        // Cases without a payload pass through unchanged.
        AuthRepository.PreviewOutcome.LinkInvalid -> AuthRepository.PreviewOutcome.LinkInvalid
        AuthRepository.PreviewOutcome.LinkUsedOrExpired -> AuthRepository.PreviewOutcome.LinkUsedOrExpired
        is AuthRepository.PreviewOutcome.NetworkError -> o
        is AuthRepository.PreviewOutcome.ServerError -> o
    }
}

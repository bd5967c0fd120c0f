package pe.velveno.paymentagent.ui.screens.account

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionRules
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.repository.AccountRepository
import pe.velveno.paymentagent.speaker.SpeakerController
import pe.velveno.paymentagent.workers.WorkerScheduler

/**
 * Holds the account screen state: the cached profile (observed live) plus the inline-edit and logout
 * interaction state. The profile fields are read from [session]; the edit/logout flags live here in [uiState].
 *
 * Logout calls `AuthRepository.logout()`, then stops the speaker-monitor loop and cancels the monitor worker
 * so the login screen is genuinely quiet. A failed profile save leaves the field editable with the draft
 * intact and a single readable error.
 */
class AccountViewModel : ViewModel() {

    private val appContainer get() = AppContainer.get()
    private val userSessionStore: UserSessionStore get() = appContainer.apiClientFactory.userSessionStore
    /**
     * Built once, on first save. appContainer and userSessionStore are looked up again on every
     * access.
     */
    private val accountRepository: AccountRepository by lazy { AccountRepository(appContainer.apiClientFactory) }

    /** Live read of the cached login profile for the Cuenta section. */
    val session: StateFlow<UserSessionStore.Snapshot> get() = userSessionStore.snapshot

    private val _uiState = MutableStateFlow(AccountUiState())
    val uiState: StateFlow<AccountUiState> = _uiState.asStateFlow()

    init {
        // A capture phone shows the label it registered with; other phones show no device row.
        val sessionStore = appContainer.sessionStore
        // A blank token counts as no token, the same as null.
        val hasToken = !sessionStore.getDeviceTokenBlocking().isNullOrBlank()
        val mode = UserSessionRules.effectivePhoneMode(userSessionStore.getPhoneMode(), hasToken)
        val label = sessionStore.getDeviceLabelBlocking()?.trim().orEmpty()
        _uiState.update {
            it.copy(
                capturesAs =
                    if (mode == PhoneMode.CAPTURE) {
                        // A null or all-whitespace label falls back to the generic wording.
                        label.ifEmpty { "este teléfono" }
                    } else {
                        null
                    }
            )
        }
    }

    fun startEdit(what: AccountEdit) {
        val profile = userSessionStore.getProfile()
        val current = when (what) {
            AccountEdit.NAME -> profile?.fullName.orEmpty()
            AccountEdit.BUSINESS -> profile?.organizationName.orEmpty()
        }
        // A missing profile starts the draft empty. Any earlier error or notice is cleared.
        _uiState.update { it.copy(editing = what, draft = current, error = null, notice = null) }
    }

    fun onDraftChange(value: String) {
        // Typing clears a save error but leaves any success notice.
        _uiState.update { it.copy(draft = value, error = null) }
    }

    fun cancelEdit() {
        if (_uiState.value.busy) return // don't drop in-flight work mid-save
        _uiState.update { it.copy(editing = null, draft = "", error = null) }
    }

    fun saveEdit() {
        val state = _uiState.value
        val field = state.editing ?: return
        val newValue = state.draft.trim()
        // Length is checked after trimming, so "  Ana  " saves as "Ana" and a draft of only spaces
        // is rejected. The 200 limit counts Kotlin string length, which is UTF-16 units.
        if (newValue.isEmpty() || newValue.length > 200) {
            _uiState.update { it.copy(error = "Escribe un nombre de 1 a 200 caracteres.") }
            return
        }
        _uiState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val outcome =
                when (field) {
                    AccountEdit.NAME -> accountRepository.updateFullName(newValue)
                    AccountEdit.BUSINESS -> accountRepository.updateOrganizationName(newValue)
                }
            // Only Success leaves edit mode. Every other outcome keeps editing and draft so the
            // user can retry without retyping.
            if (outcome == AccountRepository.UpdateOutcome.Success) {
                _uiState.update {
                    it.copy(
                        busy = false,
                        editing = null,
                        draft = "",
                        notice =
                            when (field) {
                                AccountEdit.NAME -> "Nombre actualizado."
                                AccountEdit.BUSINESS -> "Nombre del negocio actualizado."
                            }
                    )
                }
            } else {
                _uiState.update { it.copy(busy = false, error = messageFor(outcome)) }
            }
        }
    }

    fun requestLogout() = _uiState.update { it.copy(showLogoutDialog = true) }

    fun dismissLogout() {
        // The dialog stays up while signing out so the user can't back out of a logout already in
        // progress.
        if (_uiState.value.isSigningOut) return
        _uiState.update { it.copy(showLogoutDialog = false) }
    }

    /** Clears the session and stops the event loop, then hands control back via [onLoggedOut]. */
    fun confirmLogout(context: Context, onLoggedOut: () -> Unit) {
        // Guards against a second tap launching a parallel logout while the first is still
        // running.
        if (_uiState.value.isSigningOut) return
        _uiState.update { it.copy(isSigningOut = true) }
        viewModelScope.launch {
            // Keeps only the application context, so the coroutine doesn't hold the screen's
            // context past its lifetime.
            val appContext = context.applicationContext
            appContainer.authRepository.logout()
            // Stop AND cancel the speaker-monitor chain so a now-tokenless device isn't left polling in the
            // background, and so the login screen is genuinely quiet.
            SpeakerController.stop(appContext)
            WorkerScheduler.cancelSpeakerMonitor(appContext)
            _uiState.update { it.copy(isSigningOut = false, showLogoutDialog = false) }
            // Runs only after the dialog flags are reset, so the state is consistent when
            // navigation leaves this screen.
            onLoggedOut()
        }
    }

    private fun messageFor(outcome: AccountRepository.UpdateOutcome): String =
        when (outcome) {
            // Never shown, because saveEdit maps only non-Success outcomes. The branch keeps the
            // when exhaustive.
            AccountRepository.UpdateOutcome.Success -> ""
            AccountRepository.UpdateOutcome.SessionExpired -> "Tu sesión venció. Vuelve a ingresar para editar tu cuenta."
            AccountRepository.UpdateOutcome.Forbidden -> "Solo el propietario o un administrador puede cambiar el nombre del negocio."
            AccountRepository.UpdateOutcome.ValidationError -> "Escribe un nombre de 1 a 200 caracteres."
            is AccountRepository.UpdateOutcome.NetworkError -> "No se pudo conectar. Revisa tu conexión e inténtalo de nuevo."
            is AccountRepository.UpdateOutcome.ServerError -> "El servidor respondió con un error (${outcome.code}). Inténtalo de nuevo."
        }
}

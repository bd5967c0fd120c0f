package pe.velveno.paymentagent.ui.screens.access

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.AuthRepository

/**
 * Compartido entre las pantallas del flujo de acceso. Guarda el resultado
 * PENDIENTE de un inicio con Google — el token (JWT) y el perfil que usa el
 * recuadro de confirmación — y reenvía el token una vez que el usuario decide.
 * Las contraseñas NUNCA se guardan aquí.
 */
class AccessFlowViewModel : ViewModel() {

    /** Perfil mostrado en el recuadro de confirmación de invitación pendiente. */
    data class GoogleProfile(
        val email: String?,
        val fullName: String?,
        val organizationName: String? = null,
    )

    data class SubmitState(
        val isSubmitting: Boolean = false,
        val errorMessage: String? = null,
    )

    /** JWT de Google del inicio pendiente; se usa para reenviarlo. */
    private val _pendingGoogleIdToken = MutableStateFlow<String?>(null)
    val pendingGoogleIdToken: StateFlow<String?> = _pendingGoogleIdToken.asStateFlow()

    private val _pendingGoogleProfile = MutableStateFlow<GoogleProfile?>(null)
    val pendingGoogleProfile: StateFlow<GoogleProfile?> = _pendingGoogleProfile.asStateFlow()

    /** Correo precargado para la pantalla de registro. */
    private val _prefillEmail = MutableStateFlow<String?>(null)
    val prefillEmail: StateFlow<String?> = _prefillEmail.asStateFlow()

    private val _submitState = MutableStateFlow(SubmitState())
    val submitState: StateFlow<SubmitState> = _submitState.asStateFlow()

    /**
     * The repository is looked up from AppContainer on every access rather than held by the
     * ViewModel.
     */
    private val authRepository: AuthRepository
        get() = AppContainer.get().authRepository

    /** Guarda el JWT y el perfil de un inicio con Google pendiente. */
    fun setPendingGoogle(idToken: String?, profile: GoogleProfile?) {
        _pendingGoogleIdToken.value = idToken
        _pendingGoogleProfile.value = profile
        // A new pending sign-in starts with a clean submit state, so an error from an earlier
        // attempt is not shown against it.
        _submitState.value = SubmitState()
    }

    /** Guarda el correo para precargar el registro. */
    fun setPrefillEmail(email: String?) {
        _prefillEmail.value = email
    }

    /** Descarta todo el estado pendiente. */
    fun clearPendingGoogle() {
        _pendingGoogleIdToken.value = null
        _pendingGoogleProfile.value = null
        _submitState.value = SubmitState()
    }

    fun clearSubmitError() {
        // Only the message is cleared; an in-flight isSubmitting is kept.
        _submitState.value = _submitState.value.copy(errorMessage = null)
    }

    /**
     * El usuario escribe el nombre de su organización NUEVA. Reenvía el token
     * pendiente con ese nombre y, si el backend lo acepta, invoca [onDone].
     */
    fun completeBusiness(businessName: String, onDone: () -> Unit) {
        val business = businessName.trim()
        // The trimmed name is both checked and sent. A name that is blank after trimming returns
        // without changing any state.
        if (!AccessFormRules.canSubmitBusinessName(business, _submitState.value.isSubmitting)) return
        resend(businessName = business, acceptInvitation = null, onDone = onDone)
    }

    /**
     * El usuario confirma que quiere unirse a la organización invitada. Reenvía
     * el token pendiente con aceptación; si el backend lo acepta, invoca [onAccepted].
     */
    fun acceptGoogleInvitation(onAccepted: () -> Unit) {
        // Accepting needs no business name, so only the in-flight check applies here.
        if (_submitState.value.isSubmitting) return
        resend(businessName = null, acceptInvitation = true, onDone = onAccepted)
    }

    /**
     * Reenvía el token Google PENDIENTE con la decisión del usuario sobre la
     * invitación (aceptar o crear su organización).
     */
    private fun resend(
        businessName: String?,
        acceptInvitation: Boolean?,
        onDone: () -> Unit,
    ) {
        val token = _pendingGoogleIdToken.value
        // Without a pending token no request is sent. isSubmitting stays false, so the screen
        // shows the error and accepts another action.
        if (token == null) {
            _submitState.value = SubmitState(
                errorMessage = AccessErrorCopy.GOOGLE_TOKEN_LOST,
            )
            return
        }
        // Setting isSubmitting before launching makes completeBusiness and acceptGoogleInvitation
        // return early on repeated taps until the result arrives. It also clears any earlier
        // error.
        _submitState.value = SubmitState(isSubmitting = true)
        viewModelScope.launch {
            val result = authRepository.signInWithGoogle(
                token,
                businessName,
                acceptInvitation,
            )
            when (result) {
                is AuthRepository.SessionOutcome.Success -> {
                    // The pending token and profile are dropped before onDone runs, so a later
                    // resend finds no token instead of reusing one that already produced a
                    // session.
                    clearPendingGoogle()
                    onDone()
                }
                is AuthRepository.SessionOutcome.InvitationPending -> {
                    // El backend volvió a pedir confirmación: se refresca el
                    // recuadro con los datos recibidos.
                    _pendingGoogleProfile.value = _pendingGoogleProfile.value?.copy(
                        fullName = result.fullName ?: _pendingGoogleProfile.value?.fullName,
                        organizationName = result.organizationName,
                    ) ?: GoogleProfile(
                        email = null,
                        fullName = result.fullName,
                        organizationName = result.organizationName,
                    )
                    // The token stays pending and isSubmitting returns to false, so the user can
                    // confirm again from the refreshed box.
                    _submitState.value = SubmitState(
                        errorMessage = AccessErrorCopy.forGoogle(result),
                    )
                }
                else -> _submitState.value = SubmitState(
                    errorMessage = AccessErrorCopy.forGoogle(result),
                )
            }
        }
    }
}

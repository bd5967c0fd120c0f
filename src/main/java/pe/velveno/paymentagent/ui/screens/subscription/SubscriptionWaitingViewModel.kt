/*
 * Tracks one subscription upgrade request for the waiting screen and publishes everything the
 * screen shows as a single StateFlow. start sets the request id and must come before poll, which
 * returns early without one. poll fetches the request and merges the outcome into the state, while
 * tick recomputes the countdown and phase from the last fetched request without a network call.
 * Once the phase leaves PENDING, the repository's stored open request id is cleared.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.net.URI
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.BillingRepository
import pe.velveno.paymentagent.data.repository.UpgradeRequestRules

/**
 * Consulta el estado de una solicitud de mejora de suscripción y expone
 * el estado de la pantalla de espera.
 */
class SubscriptionWaitingViewModel : ViewModel() {
    /**
     * Read through the getter on every access instead of being stored in a field.
     */
    private val appContainer: AppContainer get() = AppContainer.get()
    /**
     * Created on first use, so the container is only looked up when a fetch or clear is needed.
     */
    private val billingRepository by lazy { BillingRepository(appContainer.apiClientFactory) }
    private val _uiState = MutableStateFlow(SubscriptionWaitingUiState())
    internal val uiState: StateFlow<SubscriptionWaitingUiState> = _uiState.asStateFlow()

    private var requestId: String? = null

    fun start(requestId: String) {
        // Calling start again with the same id keeps the current state; a different id discards
        // the previous request's state.
        if (this.requestId == requestId) return
        this.requestId = requestId
        _uiState.value = SubscriptionWaitingUiState()
    }

    suspend fun poll() {
        val id = requestId ?: return
        // A null phase means nothing has been fetched yet and is treated as PENDING, so whether
        // the first poll proceeds depends on the rule's answer for PENDING.
        if (!UpgradeRequestRules.shouldKeepPolling(_uiState.value.phase ?: UpgradeRequestRules.Phase.PENDING)) {
            return
        }

        when (val outcome = billingRepository.getUpgradeRequest(id)) {
            is BillingRepository.FetchOutcome.Found -> {
                val now = Instant.now()
                val phase = UpgradeRequestRules.phase(outcome.request.status, outcome.request.expires_at, now)
                // Any non-PENDING phase, whether from the server status or from expiry at this
                // instant, stops tracking the open request id.
                if (phase != UpgradeRequestRules.Phase.PENDING) {
                    billingRepository.clearOpenUpgradeRequestId()
                }
                val qrUrl = absoluteUrl(outcome.request.payment_qr_url)
                _uiState.update {
                    it.copy(
                        request = outcome.request,
                        phase = phase,
                        remainingMillis = UpgradeRequestRules.remainingMillis(outcome.request.expires_at, now),
                        qrUrl = qrUrl,
                        error = null,
                        isLoading = false,
                        offline = false,
                    )
                }
            }
            BillingRepository.FetchOutcome.NotFound -> {
                billingRepository.clearOpenUpgradeRequestId()
                _uiState.update {
                    it.copy(
                        error = "No encontramos esta solicitud. Genera una nueva desde Suscripción.",
                        isLoading = false,
                    )
                }
            }
            BillingRepository.FetchOutcome.SessionExpired -> {
                _uiState.update {
                    it.copy(
                        error = "Tu sesión venció. Vuelve a ingresar para seguir la solicitud.",
                        isLoading = false,
                    )
                }
            }
            is BillingRepository.FetchOutcome.NetworkError,
            is BillingRepository.FetchOutcome.ServerError,
            -> {
                // If a request was already shown, it stays visible and only the offline flag is
                // raised. The error message appears only when there is nothing to show yet.
                _uiState.update {
                    if (it.request != null) {
                        it.copy(offline = true)
                    } else {
                        it.copy(
                            error = "No se pudo conectar. Revisa tu conexión; seguiremos intentando.",
                            isLoading = false,
                        )
                    }
                }
            }
        }
    }

    fun tick() {
        val current = _uiState.value
        val request = current.request ?: return
        val now = Instant.now()
        val remaining = UpgradeRequestRules.remainingMillis(request.expires_at, now)
        val recomputedPhase = UpgradeRequestRules.phase(request.status, request.expires_at, now)
        // Clearing happens only on the tick that moves the phase out of PENDING. Later ticks see a
        // non-PENDING current phase and skip it.
        if (
            recomputedPhase != UpgradeRequestRules.Phase.PENDING &&
            current.phase == UpgradeRequestRules.Phase.PENDING
        ) {
            billingRepository.clearOpenUpgradeRequestId()
        }
        _uiState.update {
            it.copy(
                remainingMillis = remaining,
                phase = recomputedPhase,
            )
        }
    }

    fun showHelp() = _uiState.update { it.copy(showHelp = true) }

    fun hideHelp() = _uiState.update { it.copy(showHelp = false) }

    fun markResolvedHandedOff() = _uiState.update { it.copy(resolvedHandedOff = true) }

    fun retry() {
        // Loading is shown and the old error hidden before the fetch starts, and the launched poll
        // then replaces both.
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch { poll() }
    }

    private suspend fun absoluteUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        // If the base URL cannot be parsed or lacks a scheme or authority, the relative URL is
        // returned unchanged.
        val base = runCatching { URI(appContainer.sessionStore.getBaseUrl()) }.getOrNull() ?: return url
        val scheme = base.scheme ?: return url
        val authority = base.authority ?: return url
        val path = if (url.startsWith("/")) url else "/$url"
        return "$scheme://$authority$path"
    }
}

/*
 * Loads one upgrade request through the billing repository and turns the outcome into a
 * SubscriptionResultUiState published as a StateFlow. load resets the state and launches a
 * coroutine in viewModelScope. When the request is found, the phase comes from its status and
 * expiry checked against the current time, and a matched request also refreshes the subscription
 * to get its period end. Settled or missing requests clear the stored open request id, and each
 * failure ends loading with a Spanish error message. loadedFor is shared by load and retry: it
 * blocks a reload of the same id and lets retry replay the last one.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.BillingRepository
import pe.velveno.paymentagent.data.repository.SubscriptionRepository
import pe.velveno.paymentagent.data.repository.UpgradeRequestRules

class SubscriptionResultViewModel : ViewModel() {

    /**
     * Read on each access rather than stored; the lazy repositories below read it only once, on
     * first use.
     */
    private val appContainer: AppContainer get() = AppContainer.get()
    private val billingRepository by lazy { BillingRepository(appContainer.apiClientFactory) }
    private val subscriptionRepository by lazy { SubscriptionRepository(appContainer.apiClientFactory) }

    private val _uiState = MutableStateFlow(SubscriptionResultUiState())
    internal val uiState: StateFlow<SubscriptionResultUiState> = _uiState.asStateFlow()

    /**
     * Id of the last request passed to load; null until load is first called.
     */
    private var loadedFor: String? = null

    /**
     * Fetches the request by id and maps its status onto the result state.
     * Runs once per request id; [retry] re-runs it against the same id.
     */
    fun load(requestId: String) {
        // A second call with the same id does nothing, even after an error; only retry clears this
        // guard first.
        if (loadedFor == requestId) return
        loadedFor = requestId
        // Resets to the default state so an earlier phase or error is not shown while the new
        // fetch runs.
        _uiState.value = SubscriptionResultUiState()

        viewModelScope.launch {
            when (val outcome = billingRepository.getUpgradeRequest(requestId)) {
                is BillingRepository.FetchOutcome.Found -> {
                    val request = outcome.request
                    val phase = UpgradeRequestRules.phase(
                        status = request.status,
                        expiresAt = request.expires_at,
                        now = Instant.now()
                    )
                    // A matched request reads the refreshed subscription for its current period end.
                    val periodEnd = if (phase == UpgradeRequestRules.Phase.MATCHED) {
                        // A failed refresh gives null here, so the result is still shown and null
                        // is passed to confirmedLines.
                        subscriptionRepository.refresh().getOrNull()?.subscription?.current_period_end
                    } else null
                    // Any phase other than pending is settled; forget the open request id.
                    if (phase != UpgradeRequestRules.Phase.PENDING) {
                        billingRepository.clearOpenUpgradeRequestId()
                    }
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            phase = phase,
                            confirmedLines = UpgradeRequestRules.confirmedLines(
                                request.matched_at,
                                periodEnd
                            )
                        )
                    }
                }
                BillingRepository.FetchOutcome.NotFound -> {
                    // Request not found; forget the stored open request id.
                    billingRepository.clearOpenUpgradeRequestId()
                    _uiState.update {
                        it.copy(isLoading = false, error = "No encontramos esta solicitud.")
                    }
                }
                // Session and connection failures keep the stored open request id, unlike the
                // not-found case.
                BillingRepository.FetchOutcome.SessionExpired -> _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Tu sesión venció. Vuelve a ingresar para ver el resultado."
                    )
                }
                is BillingRepository.FetchOutcome.NetworkError,
                is BillingRepository.FetchOutcome.ServerError -> _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "No se pudo conectar. Revisa tu conexión e inténtalo de nuevo."
                    )
                }
            }
        }
    }

    fun retry() {
        // Does nothing before the first load; clearing the guard lets load fetch the same id
        // again.
        val id = loadedFor ?: return
        loadedFor = null
        load(id)
    }
}

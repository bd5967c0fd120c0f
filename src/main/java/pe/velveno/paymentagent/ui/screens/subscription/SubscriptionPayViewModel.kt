/*
 * Runs the subscription payment screen through one SubscriptionPayUiState flow. load reads the
 * account record, falls back to the first active catalog plan and fills the screen state. submit
 * sends the plan code and payer name through BillingRepository and turns each CreateOutcome into
 * state flags or an error message. An AlreadyPending outcome sets conflict, which openExisting
 * resolves by fetching the open request, saving its id in the session store and routing to it.
 * submit does nothing until a load has put a plan into the state.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.remote.dto.PlanRead
import pe.velveno.paymentagent.data.repository.BillingRepository
import pe.velveno.paymentagent.data.repository.SubscriptionRepository
import pe.velveno.paymentagent.data.repository.UpgradeRequestRules

/**
 * Backs the subscription payment screen.
 *
 * The account fields (plan, current status, period end) and the suggested payer name come from
 * [SubscriptionRepository] and the stored user profile. They are only displayed.
 *
 * The only things sent when paying are the target plan code and the payer name the owner chose.
 */
class SubscriptionPayViewModel : ViewModel() {

    /**
     * The getter calls AppContainer.get() on every access instead of keeping the container in a
     * field.
     */
    private val appContainer: AppContainer
        get() = AppContainer.get()

    /**
     * Each repository is built lazily on first use, and both take the container's
     * apiClientFactory.
     */
    private val subscriptionRepository by lazy { SubscriptionRepository(appContainer.apiClientFactory) }
    private val billingRepository by lazy { BillingRepository(appContainer.apiClientFactory) }

    /**
     * Only this view model writes the state; the screen reads it through uiState.
     */
    private val _uiState = MutableStateFlow(SubscriptionPayUiState())
    val uiState: StateFlow<SubscriptionPayUiState> = _uiState.asStateFlow()

    /**
     * The flag is set before load runs, so a failed first load is not repeated by later
     * loadIfNeeded calls and only retry reloads.
     */
    private var hasLoadedOnce = false

    /** Loads the plan + account record the first time the screen opens. */
    fun loadIfNeeded() {
        if (hasLoadedOnce) return
        hasLoadedOnce = true
        load()
    }

    /** Retry after a load failure. */
    fun retry() = load()

    /**
     * isLoading is set and the old error cleared before the coroutine starts, so the screen shows
     * loading at once.
     */
    private fun load() {
        _uiState.update { it.copy(isLoading = true, error = null) }
        viewModelScope.launch {
            // A missing profile or name gives an empty string, which leaves the payer field empty.
            val holderName = appContainer.apiClientFactory.userSessionStore.getProfile()?.fullName.orEmpty()

            // Account record first; if it has no plan, fall back to the first active plan in the catalog.
            val account = subscriptionRepository.refresh().getOrNull()
            // getOrNull turns a failed refresh into null, so a failed account fetch takes the same
            // path as an account with no plan.
            val planFromAccount = account?.plan
            // runCatching turns an exception from getPlans into null, and a catalog with no active
            // plan also gives null; either way the error below is set.
            val plan = planFromAccount ?: runCatching {
                appContainer.apiClientFactory.userApi().getPlans()
            }.getOrNull()?.firstOrNull { it.is_active }

            // A payer name the user already typed is kept across retry, because holderName fills
            // it only when it is empty. Status and period end come from the account even when the
            // plan came from the catalog, and both are null if the account fetch failed.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    plan = plan,
                    status = account?.subscription?.status,
                    periodEndLabel = UpgradeRequestRules.shortDate(account?.subscription?.current_period_end),
                    payerName = if (it.payerName.isEmpty()) holderName else it.payerName,
                    error = if (plan == null) "No se pudo cargar el plan. Revisa tu conexi\u00f3n e int\u00e9ntalo de nuevo." else null,
                )
            }
        }
    }

    /**
     * The raw input is stored as typed; submit trims it before sending.
     */
    fun onPayerNameChange(value: String) {
        _uiState.update { it.copy(payerName = value) }
    }

    /**
     * Creates the upgrade request and hands its id to [onCreated].
     *
     * Only [PlanRead.code] goes on the wire, plus the payer name.
     */
    fun submit(onCreated: (requestId: String) -> Unit) {
        // The request uses the payer name from this snapshot, so edits made after tapping are not
        // sent.
        val state = _uiState.value
        val plan = state.plan ?: return
        // A missing plan or a false canSubmit ends the call before any state change or network
        // call.
        if (!state.canSubmit) return

        // conflict is cleared so a banner left by an earlier AlreadyPending goes away on a new
        // attempt.
        _uiState.update { it.copy(submitting = true, error = null, conflict = false) }

        viewModelScope.launch {
            // Only the plan code and the payer's trimmed name are sent.
            when (val r = billingRepository.createUpgradeRequest(
                planCode = plan.code,
                payerName = state.payerName.trim(),
            )) {
                is BillingRepository.CreateOutcome.Created -> {
                    // submitting is reset before the callback runs, so the state is not left busy
                    // if the callback navigates away.
                    _uiState.update { it.copy(submitting = false) }
                    onCreated(r.request.id)
                }
                // No error text is set here; conflict alone tells the screen to offer
                // openExisting.
                BillingRepository.CreateOutcome.AlreadyPending ->
                    _uiState.update { it.copy(submitting = false, conflict = true) }
                // Every outcome branch resets submitting, so it stays true only while the request
                // is in flight.
                BillingRepository.CreateOutcome.Forbidden ->
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            error = "Solo el propietario o un administrador puede pagar la suscripci\u00f3n.",
                        )
                    }
                BillingRepository.CreateOutcome.NotConfigured ->
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            error = "El pago de suscripciones a\u00fan no est\u00e1 configurado en la plataforma. Avisa al soporte de VelveNo.",
                        )
                    }
                BillingRepository.CreateOutcome.UnknownPlan ->
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            error = "El plan ya no est\u00e1 disponible. Vuelve a abrir esta pantalla.",
                        )
                    }
                BillingRepository.CreateOutcome.SessionExpired ->
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            error = "Tu sesi\u00f3n venci\u00f3. Vuelve a ingresar e int\u00e9ntalo de nuevo.",
                        )
                    }
                is BillingRepository.CreateOutcome.NetworkError ->
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            error = "No se pudo conectar. Revisa tu conexi\u00f3n e int\u00e9ntalo de nuevo.",
                        )
                    }
                is BillingRepository.CreateOutcome.ServerError ->
                    _uiState.update {
                        // The HTTP code carried by ServerError is put into the message.
                        it.copy(
                            submitting = false,
                            error = "El servidor respondi\u00f3 con un error (" + r.code + "). Int\u00e9ntalo de nuevo.",
                        )
                    }
            }
        }
    }

    /**
     * Fetches the owner's current open upgrade request and routes them to it. No-op while already
     * resolving so a double tap can't fire two fetches.
     */
    fun openExisting(onOpenExisting: (requestId: String) -> Unit) {
        // This guard only works because resolvingConflict is set synchronously on the next line,
        // before the coroutine starts.
        if (_uiState.value.resolvingConflict) return
        // conflict is left as it is until the fetch outcome is known.
        _uiState.update { it.copy(error = null, resolvingConflict = true) }
        viewModelScope.launch {
            when (val r = billingRepository.getCurrentUpgradeRequest()) {
                is BillingRepository.FetchOutcome.Found -> {
                    // Remember the open request id before routing to it.
                    appContainer.apiClientFactory.userSessionStore.setOpenUpgradeRequestId(r.request.id)
                    // resolvingConflict is reset before routing, so a return to this screen is not
                    // blocked by the guard.
                    _uiState.update { it.copy(resolvingConflict = false) }
                    onOpenExisting(r.request.id)
                }
                // No open request left to resume.
                BillingRepository.FetchOutcome.NotFound ->
                    _uiState.update {
                        // Clearing conflict here removes the pending-request state, since nothing
                        // is left open to resume.
                        it.copy(
                            error = "La solicitud anterior ya no est\u00e1 abierta. Genera una nueva.",
                            conflict = false,
                            resolvingConflict = false,
                        )
                    }
                // On this and the later failures conflict stays true, so the user can tap to
                // resolve it again.
                BillingRepository.FetchOutcome.SessionExpired ->
                    _uiState.update {
                        it.copy(
                            resolvingConflict = false,
                            error = "Tu sesi\u00f3n venci\u00f3. Vuelve a ingresar e int\u00e9ntalo de nuevo.",
                        )
                    }
                is BillingRepository.FetchOutcome.NetworkError ->
                    _uiState.update {
                        it.copy(
                            resolvingConflict = false,
                            error = "No se pudo conectar. Revisa tu conexi\u00f3n e int\u00e9ntalo de nuevo.",
                        )
                    }
                is BillingRepository.FetchOutcome.ServerError ->
                    _uiState.update {
                        it.copy(
                            resolvingConflict = false,
                            error = "El servidor respondi\u00f3 con un error (" + r.code + "). Int\u00e9ntalo de nuevo.",
                        )
                    }
            }
        }
    }
}

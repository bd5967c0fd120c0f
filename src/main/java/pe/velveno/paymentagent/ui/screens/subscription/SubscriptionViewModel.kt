/*
 * Builds the subscription screen state by fetching the subscription snapshot and checking for an
 * open upgrade request in parallel, then merging both into one StateFlow. loadIfNeeded starts the
 * first load with a spinner, and refresh reloads quietly after that. checkOpenRequest may add a
 * one-shot redirect, which autoRedirectDone limits to one per ViewModel instance. The screen must
 * clear each redirect with consumeRedirect, because later loads keep any redirect still pending.
 * planPriceLine formats a plan's price for display.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.data.remote.dto.PlanRead
import pe.velveno.paymentagent.data.repository.BillingRepository
import pe.velveno.paymentagent.data.repository.SubscriptionRepository
import pe.velveno.paymentagent.data.repository.UpgradeRequestRules

class SubscriptionViewModel : ViewModel() {
    /**
     * Uses a getter, so the container is looked up on every access instead of being captured once.
     */
    private val appContainer: AppContainer get() = AppContainer.get()
    /**
     * This is internal so that SubscriptionViewModelLoadSubscriptionDeferredClosure2x1 can call
     * refresh on it.
     */
    internal val subscriptionRepository by lazy { SubscriptionRepository(appContainer.apiClientFactory) }
    private val billingRepository by lazy { BillingRepository(appContainer.apiClientFactory) }
    private val userSessionStore: UserSessionStore get() = appContainer.apiClientFactory.userSessionStore

    private val _uiState = MutableStateFlow(SubscriptionUiState())
    val uiState: StateFlow<SubscriptionUiState> = _uiState.asStateFlow()

    val session: StateFlow<UserSessionStore.Snapshot> get() = userSessionStore.snapshot

    /**
     * Once set, neither pendingCheck nor the MATCHED/EXPIRED branch emits another automatic
     * redirect from this instance.
     */
    private var autoRedirectDone = false
    private var hasLoadedOnce = false

    fun loadIfNeeded() {
        if (hasLoadedOnce) return
        hasLoadedOnce = true
        load(showSpinner = true)
    }

    /**
     * If called before any load, this falls through to the spinner-showing first load.
     */
    fun refresh() {
        if (!hasLoadedOnce) {
            loadIfNeeded()
            return
        }
        load(showSpinner = false)
    }

    fun consumeRedirect() {
        _uiState.update { it.copy(redirect = null) }
    }

    /**
     * showSpinner only sets the initial isLoading and clears error; every finished load sets
     * isLoading back to false.
     */
    private fun load(showSpinner: Boolean) {
        if (showSpinner) {
            _uiState.update { it.copy(isLoading = true, error = null) }
        }
        viewModelScope.launch {
            val profile = userSessionStore.getProfile()
            // A null profile counts as a plain member.
            val isOwnerOrAdmin = profile?.isOwnerOrAdmin() == true

            // Both calls run at once in viewModelScope, and state is updated only after both have
            // been awaited.
            val subscriptionDeferred = async(block = SubscriptionViewModelLoadSubscriptionDeferredClosure2x1(this@SubscriptionViewModel))
            val openRequestDeferred = async { checkOpenRequest(isOwnerOrAdmin) }

            val subscriptionResult = subscriptionDeferred.await()
            val openRequestCheck = openRequestDeferred.await()

            val failure = subscriptionResult.exceptionOrNull()
            // The error text appears only if nothing has loaded yet, so a failed background
            // refresh keeps the earlier data silently.
            if (failure != null) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = if (it.hasLoaded) null
                        else "No se pudo cargar la suscripción. Revisa tu conexión e inténtalo de nuevo.",
                    )
                }
            } else {
                val data = subscriptionResult.getOrThrow()
                // A snapshot without a plan falls back to the first active catalog plan, and plan
                // can still end up null.
                val plan = data.plan ?: offeredPlan()
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        subscription = data.subscription,
                        plan = plan,
                        hasLoaded = true,
                        error = null,
                    )
                }
            }

            // This runs whether or not the subscription fetch failed; if no new redirect exists,
            // the current one stays until consumed.
            _uiState.update {
                it.copy(
                    openRequestId = openRequestCheck.openRequestId,
                    memberSeesOpenRequest = openRequestCheck.memberSees,
                    redirect = openRequestCheck.redirect ?: it.redirect,
                )
            }
        }
    }

    /**
     * Primer plan activo del catálogo; null si la consulta de planes falla.
     */
    private suspend fun offeredPlan(): PlanRead? =
        runCatching { appContainer.apiClientFactory.userApi().getPlans() }
            .getOrNull()
            ?.firstOrNull { it.is_active }

    /**
     * The cached request id is checked first. NotFound clears it and falls through to the server's
     * current request, while any other non-Found outcome returns an empty check at once. Example:
     * the cached request is MATCHED and the user is an owner not yet redirected, so the cache is
     * cleared and a Result redirect is returned.
     */
    private suspend fun checkOpenRequest(isOwnerOrAdmin: Boolean): OpenRequestCheck {
        val now = Instant.now()

        val cachedId = billingRepository.getOpenUpgradeRequestId()
        if (cachedId != null) {
            when (val outcome = billingRepository.getUpgradeRequest(cachedId)) {
                is BillingRepository.FetchOutcome.Found -> {
                    val request = outcome.request
                    return when (UpgradeRequestRules.phase(request.status, request.expires_at, now)) {
                        UpgradeRequestRules.Phase.PENDING -> pendingCheck(request.id, isOwnerOrAdmin)
                        UpgradeRequestRules.Phase.MATCHED,
                        UpgradeRequestRules.Phase.EXPIRED,
                        -> {
                            billingRepository.clearOpenUpgradeRequestId()
                            // Members, and owners already redirected, get an empty check here.
                            if (isOwnerOrAdmin && !autoRedirectDone) {
                                autoRedirectDone = true
                                OpenRequestCheck(redirect = SubscriptionRedirect.Result(request.id))
                            } else {
                                OpenRequestCheck()
                            }
                        }
                        UpgradeRequestRules.Phase.CANCELLED -> {
                            billingRepository.clearOpenUpgradeRequestId()
                            OpenRequestCheck()
                        }
                    }
                }
                BillingRepository.FetchOutcome.NotFound -> billingRepository.clearOpenUpgradeRequestId()
                else -> return OpenRequestCheck()
            }
        }

        // A Found current request goes straight to pendingCheck without its phase being evaluated;
        // only owners cache its id.
        return when (val outcome = billingRepository.getCurrentUpgradeRequest()) {
            is BillingRepository.FetchOutcome.Found -> {
                if (isOwnerOrAdmin) {
                    userSessionStore.setOpenUpgradeRequestId(outcome.request.id)
                }
                pendingCheck(outcome.request.id, isOwnerOrAdmin)
            }
            else -> OpenRequestCheck()
        }
    }

    /**
     * Owners always get the id, plus a Waiting redirect only the first time; members get just the
     * memberSees flag and no id.
     */
    private fun pendingCheck(requestId: String, isOwnerOrAdmin: Boolean): OpenRequestCheck =
        if (isOwnerOrAdmin) {
            if (autoRedirectDone) {
                OpenRequestCheck(openRequestId = requestId)
            } else {
                autoRedirectDone = true
                OpenRequestCheck(
                    openRequestId = requestId,
                    redirect = SubscriptionRedirect.Waiting(requestId),
                )
            }
        } else {
            OpenRequestCheck(memberSees = true)
        }

    /**
     * All defaults together mean no open request, nothing to show and nowhere to go.
     */
    private data class OpenRequestCheck(
        val openRequestId: String? = null,
        val memberSees: Boolean = false,
        val redirect: SubscriptionRedirect? = null,
    )
}

/**
 * Locale.ROOT fixes the decimal point to a dot. For example, 29.9, "PEN" and "Monthly" format as
 * "S/ 29.90 / mes"; an unknown currency or interval is shown as it was received.
 */
fun planPriceLine(plan: PlanRead): String {
    val amount = String.format(Locale.ROOT, "%.2f", plan.price_amount)
    val currencyPrefix = when {
        plan.price_currency.equals("PEN", ignoreCase = true) -> "S/"
        else -> plan.price_currency
    }
    // The interval is lowercased so that matching ignores case, but the fallback returns the
    // original text.
    val period = when (plan.billing_interval.lowercase(Locale.ROOT)) {
        "week", "weekly" -> "semana"
        "month", "monthly" -> "mes"
        "year", "yearly", "annual" -> "año"
        else -> plan.billing_interval
    }
    return "$currencyPrefix $amount / $period"
}

/*
 * Keeps the first plan from the public plans endpoint in a process-wide StateFlow that starts as
 * null. Calling refresh fetches the plans and updates the state, and its errors are not passed
 * back to the caller.
 */
package pe.velveno.paymentagent.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.PlanRead

object PlanCatalogRepository {

    private val _state = MutableStateFlow<PlanRead?>(null)
    val state: StateFlow<PlanRead?> = _state.asStateFlow()

    suspend fun refresh(apiClientFactory: ApiClientFactory) {
        runCatching {
            val api = apiClientFactory.publicApi()
            api.getPlans()
        }.onSuccess { plans ->
            val plan = plans.firstOrNull()
            // An empty list or a failed request leaves the previous plan in place rather than
            // resetting the state to null.
            if (plan != null) _state.value = plan
        }
    }
}

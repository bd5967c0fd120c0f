package pe.velveno.paymentagent.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.PlanRead
import pe.velveno.paymentagent.data.remote.dto.SubscriptionRead
import retrofit2.HttpException

/**
 * Suscripción del tenant del agente.
 * Resuelve, además, el **plan** en una segunda llamada de mejor esfuerzo:
 * si falla, el snapshot queda con [Snapshot.plan] = null.
 */
class SubscriptionRepository(
    private val apiClientFactory: ApiClientFactory,
) {

    // Decodificación tolerante: ignora campos desconocidos y acepta JSON no estricto.
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    data class Snapshot(
        val subscription: SubscriptionRead?,
        /** Solo si hay suscripción y la lista de planes respondió; de lo contrario null. */
        val plan: PlanRead?,
    )

    private val _snapshot = MutableStateFlow<Snapshot?>(null)
    val snapshot: StateFlow<Snapshot?> = _snapshot.asStateFlow()

    suspend fun refresh(): Result<Snapshot> = try {
        val response = apiClientFactory.userApi().getMySubscription()
        /**
         * Non-2xx responses become an HttpException. The catch below turns it into a failed Result
         * without touching the published snapshot.
         */
        if (!response.isSuccessful) throw HttpException(response)
        val body = response.body()
        /**
         * A missing body or a JSON null means there is no subscription. That is still a success,
         * and the plan lookup is skipped.
         */
        val subscription = if (body == null || body is JsonNull) {
            null // sin suscripción: respuesta válida con body `null`
        } else {
            json.decodeFromJsonElement(SubscriptionRead.serializer(), body)
        }
        /**
         * If the plan list fails, or no plan matches plan_id, the plan is null, but the refresh
         * still succeeds.
         */
        val plan = subscription?.let { sub ->
            runCatching { apiClientFactory.userApi().getPlans() }
                .getOrNull()
                ?.firstOrNull { it.id == sub.plan_id }
        }
        /**
         * The snapshot is published only here, after the subscription has decoded.
         */
        Result.success(Snapshot(subscription, plan).also { _snapshot.value = it })
    } catch (e: Exception) {
        // A failure leaves the previous snapshot as it was, or null if there was never one.
        Result.failure(e)
    }
}

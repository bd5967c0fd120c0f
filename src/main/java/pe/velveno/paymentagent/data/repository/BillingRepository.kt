/*
 * Wraps the user API's upgrade-request endpoints so that callers get sealed outcome values instead
 * of exceptions. HTTP status codes and I/O failures are turned into named cases. A successful
 * create saves the new request's id in the session store held by the API client factory.
 * getOpenUpgradeRequestId later reads that id, and clearOpenUpgradeRequestId resets it to null.
 * Coroutine cancellation is the only failure that is rethrown rather than mapped.
 */
package pe.velveno.paymentagent.data.repository

import java.io.IOException
import kotlinx.coroutines.CancellationException
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.SubscriptionUpgradeRequestRead
import pe.velveno.paymentagent.data.remote.dto.UpgradeRequestCreate
import retrofit2.HttpException

/**
 * Upgrade-request calls against the user API.
 *
 * Failures are returned as outcome types instead of being thrown, with HTTP
 * status codes mapped to specific outcomes.
 */
class BillingRepository(
    private val apiClientFactory: ApiClientFactory,
) {

    /**
     * Result of a create call, with each case matching one branch of createUpgradeRequest;
     * ServerError carries any status code that has no mapping of its own.
     */
    sealed interface CreateOutcome {
        data class Created(val request: SubscriptionUpgradeRequestRead) : CreateOutcome
        object AlreadyPending : CreateOutcome
        object UnknownPlan : CreateOutcome
        object NotConfigured : CreateOutcome
        object SessionExpired : CreateOutcome
        object Forbidden : CreateOutcome
        data class ServerError(val code: Int) : CreateOutcome
        data class NetworkError(val message: String) : CreateOutcome
    }

    /**
     * Shared by both fetch methods; a 404 becomes NotFound, so a missing request is not reported
     * as an error.
     */
    sealed interface FetchOutcome {
        data class Found(val request: SubscriptionUpgradeRequestRead) : FetchOutcome
        object NotFound : FetchOutcome
        object SessionExpired : FetchOutcome
        data class ServerError(val code: Int) : FetchOutcome
        data class NetworkError(val message: String) : FetchOutcome
    }

    suspend fun createUpgradeRequest(planCode: String, payerName: String): CreateOutcome =
        try {
            val response = apiClientFactory.userApi().createUpgradeRequest(
                UpgradeRequestCreate(planCode = planCode, payerName = payerName),
            )
            val body = response.body()
            when {
                // Only a 2xx response with a body counts as created, and the id is saved before
                // returning so that getOpenUpgradeRequestId can see it.
                response.isSuccessful && body != null -> {
                    userSessionStore.setOpenUpgradeRequestId(body.id)
                    CreateOutcome.Created(body)
                }
                // Example: a 409 becomes AlreadyPending, while a 500 matches none of these and
                // becomes ServerError(500).
                response.code() == 400 -> CreateOutcome.UnknownPlan
                response.code() == 503 -> CreateOutcome.NotConfigured
                response.code() == 409 -> CreateOutcome.AlreadyPending
                response.code() == 401 -> CreateOutcome.SessionExpired
                response.code() == 403 -> CreateOutcome.Forbidden
                else -> CreateOutcome.ServerError(response.code())
            }
        } catch (e: CancellationException) {
            // Rethrown so the calling coroutine is cancelled normally; otherwise the generic
            // Exception branch below would turn cancellation into a NetworkError.
            throw e
        } catch (e: IOException) {
            CreateOutcome.NetworkError(e.message ?: "Network error")
        } catch (e: Exception) {
            CreateOutcome.NetworkError(e.message ?: "Unknown error")
        }

    suspend fun getCurrentUpgradeRequest(): FetchOutcome =
        try {
            val response = apiClientFactory.userApi().getCurrentUpgradeRequest()
            val body = response.body()
            when {
                response.isSuccessful && body != null -> FetchOutcome.Found(body)
                response.code() == 404 -> FetchOutcome.NotFound
                response.code() == 401 -> FetchOutcome.SessionExpired
                // Reached only for a 2xx response whose body is null, which is reported as
                // ServerError carrying that success code.
                response.isSuccessful -> FetchOutcome.ServerError(response.code())
                else -> FetchOutcome.ServerError(response.code())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            FetchOutcome.NetworkError(e.message ?: "Network error")
        } catch (e: Exception) {
            FetchOutcome.NetworkError(e.message ?: "Unknown error")
        }

    suspend fun getUpgradeRequest(id: String): FetchOutcome =
        try {
            // This endpoint returns the body directly, so non-2xx statuses arrive as a Retrofit
            // HttpException rather than a Response to inspect.
            FetchOutcome.Found(apiClientFactory.userApi().getUpgradeRequest(id))
        } catch (e: HttpException) {
            when (e.code()) {
                404 -> FetchOutcome.NotFound
                401 -> FetchOutcome.SessionExpired
                else -> FetchOutcome.ServerError(e.code())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            FetchOutcome.NetworkError(e.message ?: "Network error")
        } catch (e: Exception) {
            FetchOutcome.NetworkError(e.message ?: "Unknown error")
        }

    /**
     * Returns the id saved by the last successful create, or null after it has been cleared.
     */
    fun getOpenUpgradeRequestId(): String? =
        apiClientFactory.userSessionStore.getOpenUpgradeRequestId()

    fun clearOpenUpgradeRequestId() {
        apiClientFactory.userSessionStore.setOpenUpgradeRequestId(null)
    }

    /**
     * Read through the factory on every access rather than stored once.
     */
    private val userSessionStore get() = apiClientFactory.userSessionStore
}

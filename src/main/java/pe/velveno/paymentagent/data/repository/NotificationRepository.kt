/*
 * Wraps the device API's notification endpoints, getting a client from ApiClientFactory on every
 * call. Ingest turns HTTP status codes into a sealed outcome, so callers can branch on ownership,
 * revocation, throttling or retry. List and dailyTotals return a Kotlin Result, with exceptions
 * captured as failures.
 */
package pe.velveno.paymentagent.data.repository

import java.io.IOException
import kotlinx.coroutines.CancellationException
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.NotificationDailyTotal
import pe.velveno.paymentagent.data.remote.dto.NotificationIngestRequest
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

class NotificationRepository(
    private val apiClientFactory: ApiClientFactory
) {
    /**
     * Closed set of ingest results; Success records whether the server created the record, and
     * RetryableError carries a message.
     */
    sealed interface IngestOutcome {
        data class Success(val notification: NotificationRead, val isNew: Boolean = true) : IngestOutcome
        data object AccountNotOwned : IngestOutcome
        data object DeviceRevoked : IngestOutcome
        data object RateLimited : IngestOutcome
        data class RetryableError(val message: String) : IngestOutcome
    }

    suspend fun ingest(request: NotificationIngestRequest): IngestOutcome {
        return try {
            val api = apiClientFactory.deviceApi()
            val response = api.postNotification(request)

            // The status code picks the outcome; for example, 201 gives Success with isNew true
            // and 200 gives isNew false.
            when (response.code()) {
                200, 201 -> {
                    // A 200 or 201 with a null body counts as retryable, not as success.
                    val body = response.body() ?: return IngestOutcome.RetryableError("Empty response body")
                    IngestOutcome.Success(body, isNew = response.code() == 201)
                }
                400 -> IngestOutcome.AccountNotOwned
                401 -> IngestOutcome.DeviceRevoked
                429 -> IngestOutcome.RateLimited
                else -> IngestOutcome.RetryableError("HTTP ${response.code()}")
            }
        } catch (e: IOException) {
            // Both network failures and other exceptions become RetryableError, using the
            // exception message when one exists.
            IngestOutcome.RetryableError(e.message ?: "Network error")
        } catch (e: Exception) {
            IngestOutcome.RetryableError(e.message ?: "Unknown error")
        }
    }

    /**
     * Pages by limit and skip, and passes null filters to the API unchanged.
     */
    suspend fun list(
        limit: Int = 20,
        skip: Int = 0,
        startDate: String? = null,
        endDate: String? = null,
        walletProviderCode: String? = null
    ): Result<List<NotificationRead>> {
        return try {
            val api = apiClientFactory.deviceApi()
            Result.success(api.listMyNotifications(limit, skip, startDate, endDate, walletProviderCode))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun dailyTotals(
        startDate: String,
        endDate: String,
        timeZoneId: String,
        walletProviderCode: String? = null
    ): Result<List<NotificationDailyTotal>> {
        return try {
            val api = apiClientFactory.deviceApi()
            // The date range and time zone id are required here, unlike the optional filters of
            // list.
            Result.success(api.listMyNotificationDailyTotals(startDate, endDate, timeZoneId, walletProviderCode))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

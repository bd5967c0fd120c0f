/*
 * Fetches the device API's cash summary, optionally bounded by dates or limited to the device, and
 * returns it as a Kotlin Result.
 */
package pe.velveno.paymentagent.data.repository

import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead

class CashSummaryRepository(
    private val apiClientFactory: ApiClientFactory,
) {
    suspend fun getSummary(
        startDate: String? = null,
        endDate: String? = null,
        deviceOnly: Boolean = false,
    ): Result<CashSummaryRead> {
        return try {
            Result.success(apiClientFactory.deviceApi().getMyCashSummary(startDate, endDate, deviceOnly))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

/*
 * Fetches an organization's cash summary, per-wallet totals, notifications, devices and wallet
 * providers from the user API, and returns each outcome as a Result. Each call gets its API from
 * the factory. The device list is cached process-wide in the companion object along with the time
 * it was fetched. Notifications reuse that list to fill in blank device labels, so fetching
 * notifications can also trigger a device fetch.
 */
package pe.velveno.paymentagent.data.repository

import kotlinx.coroutines.CancellationException
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead
import pe.velveno.paymentagent.data.remote.dto.DeviceRead
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.remote.dto.RecaudoByWalletRead
import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead
import pe.velveno.paymentagent.util.DateRange

class OrgFeedRepository(private val apiClientFactory: ApiClientFactory) {

    suspend fun summary(range: DateRange, deviceId: String? = null): Result<CashSummaryRead> = try {
        val api = apiClientFactory.userApi()
        Result.success(api.getCashSummary(range.startDate, range.endDate, deviceId))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun byWallet(range: DateRange, deviceId: String? = null): Result<List<RecaudoByWalletRead>> = try {
        val api = apiClientFactory.userApi()
        Result.success(api.getCashSummaryByWallet(range.startDate, range.endDate, deviceId))
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun notifications(
        deviceId: String? = null,
        walletProviderCode: String? = null,
        range: DateRange = DateRange(null, null),
        limit: Int = 50,
        skip: Int = 0,
    ): Result<List<NotificationRead>> = try {
        val api = apiClientFactory.userApi()
        val rows = api.listNotifications(
            deviceId,
            walletProviderCode,
            range.startDate,
            range.endDate,
            limit,
            skip,
        )
        Result.success(withDeviceLabels(rows))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    suspend fun devices(forceRefresh: Boolean = false): Result<List<DeviceRead>> {
        val now = System.currentTimeMillis()
        val cached = devicesCache
        // The cache is reused while it is younger than 60 s: if it was fetched at t=0, a call at
        // 59,999 ms returns it and a call at 60,000 ms fetches again. Passing forceRefresh skips
        // this check.
        if (!forceRefresh && cached != null && now - cached.first < DEVICES_CACHE_MILLIS) {
            return Result.success(cached.second)
        }
        return try {
            val api = apiClientFactory.userApi()
            val fresh = api.listDevices()
            // The stored time is taken before the request, so the entry's age counts from the
            // start of the call. A failed fetch leaves any older entry in place.
            devicesCache = now to fresh
            Result.success(fresh)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun walletProviders(): Result<List<WalletProviderRead>> = try {
        val api = apiClientFactory.userApi()
        Result.success(api.getWalletProviders())
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Fills in missing device labels from the device list, falling back to the last cached list.
    private suspend fun withDeviceLabels(rows: List<NotificationRead>): List<NotificationRead> {
        // The device lookup is skipped entirely when every row already has a label.
        val needsLabels = rows.any { it.device_label.isNullOrBlank() }
        if (!needsLabels) return rows
        // If the device fetch fails, this falls back to the cached list even when it is older than
        // the age limit. With no cache at all, the rows are returned unlabeled.
        val labelsById = (devices().getOrNull() ?: devicesCache?.second ?: return rows)
            .associate { it.id to it.label }
        return rows.map { row ->
            if (row.device_label.isNullOrBlank()) {
                // A device_id that is not in the list leaves the label null. If ids are
                // duplicated, the label of the last matching device wins.
                row.copy(device_label = labelsById[row.device_id])
            } else {
                row
            }
        }
    }

    private companion object {
        const val DEVICES_CACHE_MILLIS = 60_000L

        /**
         * Shared by every repository instance. Volatile makes each write visible to other threads.
         */
        @Volatile
        var devicesCache: Pair<Long, List<DeviceRead>>? = null
    }

}

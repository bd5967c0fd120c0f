/*
 * Sends a device heartbeat to the backend and wraps the response or error in a Result, so callers
 * get failures as values rather than thrown exceptions. An HTTP 401 reply also marks the device as
 * revoked in the shared session store before the failure is returned.
 */
package pe.velveno.paymentagent.data.repository

import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.HeartbeatRequest
import pe.velveno.paymentagent.data.remote.dto.HeartbeatResponse
import retrofit2.HttpException

class HeartbeatRepository(
    private val apiClientFactory: ApiClientFactory
) {
    suspend fun sendHeartbeat(
        connectionStatus: String?,
        batteryLevel: Int?,
        networkType: String?,
        listenerConnected: Boolean? = null
    ): Result<HeartbeatResponse> {
        return try {
            val api = apiClientFactory.deviceApi()
            // A null connection status is sent as "unknown"; battery level, network type and
            // listener state pass through unchanged, possibly null.
            val request = HeartbeatRequest(
                connection_status = connectionStatus ?: "unknown",
                battery_level = batteryLevel,
                network_type = networkType,
                listener_connected = listenerConnected
            )
            Result.success(api.postHeartbeat(request))
        } catch (e: HttpException) {
            // An unauthorized heartbeat means the device has been revoked.
            if (e.code() == HTTP_UNAUTHORIZED) {
                AppContainer.get().sessionStore.setDeviceRevoked(true)
            }
            Result.failure(e)
        } catch (e: Exception) {
            // Any other exception becomes a failure Result without touching the session store.
            Result.failure(e)
        }
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}

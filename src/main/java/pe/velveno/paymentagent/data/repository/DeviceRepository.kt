/*
 * Wraps the device endpoints: registration, reading the current device, listing devices and
 * requesting a web handoff token. Registration turns HTTP status codes and exceptions into a
 * sealed RegisterOutcome. On a 201 with a body, it saves the returned id, token and label to
 * SessionStore before reporting success. The other calls wrap the API result, or a thrown
 * exception, in a Result.
 */
package pe.velveno.paymentagent.data.repository

import java.io.IOException
import pe.velveno.paymentagent.data.local.SessionStore
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.DeviceRead
import pe.velveno.paymentagent.data.remote.dto.DeviceRegisterRequest
import pe.velveno.paymentagent.data.remote.dto.DeviceRegisterResponse
import pe.velveno.paymentagent.data.remote.dto.WebHandoffTokenResponse
import retrofit2.Response

class DeviceRepository(
    private val apiClientFactory: ApiClientFactory,
    private val sessionStore: SessionStore,
) {
    sealed interface RegisterOutcome {
        data class Success(val response: DeviceRegisterResponse) : RegisterOutcome
        object SubscriptionRequired : RegisterOutcome
        data class ValidationError(val message: String) : RegisterOutcome
        object RateLimited : RegisterOutcome
        data class NetworkError(val message: String) : RegisterOutcome
    }

    suspend fun registerDevice(
        deviceName: String?,
        appVersion: String?,
        osVersion: String?,
        deviceFingerprint: String?,
    ): RegisterOutcome {
        // IOException is caught first so transport failures fall back to "Network error". Any
        // other Exception falls back to "Unknown error", and both become NetworkError.
        return try {
            val response = apiClientFactory.userApi().registerDevice(
                DeviceRegisterRequest(
                    device_name = deviceName,
                    app_version = appVersion,
                    os_version = osVersion,
                    device_fingerprint = deviceFingerprint,
                ),
            )
            handleRegisterResponse(response)
        } catch (error: IOException) {
            RegisterOutcome.NetworkError(error.message ?: "Network error")
        } catch (error: Exception) {
            RegisterOutcome.NetworkError(error.message ?: "Unknown error")
        }
    }

    private suspend fun handleRegisterResponse(
        response: Response<DeviceRegisterResponse>,
    ): RegisterOutcome {
        // Only 201, 402, 422 and 429 have their own outcomes; for example, a 404 becomes
        // NetworkError("HTTP 404").
        return when (response.code()) {
            201 -> {
                // A 201 with no body is reported as NetworkError, and no credentials are stored.
                val body = response.body()
                    ?: return RegisterOutcome.NetworkError("Empty response body")
                // Credentials are saved before Success is returned, so a caller handling Success
                // finds them already in the session store.
                sessionStore.setDeviceCredentials(
                    deviceId = body.id,
                    deviceToken = body.device_token,
                    label = body.label,
                )
                RegisterOutcome.Success(body)
            }
            402 -> RegisterOutcome.SubscriptionRequired
            // Uses the raw error body text when it is present and not blank; otherwise the message
            // is "Validation error".
            422 -> RegisterOutcome.ValidationError(
                extractErrorMessage(response) ?: "Validation error",
            )
            429 -> RegisterOutcome.RateLimited
            else -> RegisterOutcome.NetworkError("HTTP ${response.code()}")
        }
    }

    suspend fun getMe(): Result<DeviceRead> = try {
        Result.success(apiClientFactory.deviceApi().getMe())
    } catch (error: Exception) {
        Result.failure(error)
    }

    suspend fun listDevices(): Result<List<DeviceRead>> = try {
        Result.success(apiClientFactory.userApi().listDevices())
    } catch (error: Exception) {
        Result.failure(error)
    }

    suspend fun requestWebHandoffToken(): Result<WebHandoffTokenResponse> = try {
        Result.success(apiClientFactory.deviceApi().createWebHandoffToken())
    } catch (error: Exception) {
        Result.failure(error)
    }

    private fun extractErrorMessage(response: Response<DeviceRegisterResponse>): String? {
        // A failed body read, a missing body or blank text all yield null.
        return runCatching { response.errorBody()?.string() }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}

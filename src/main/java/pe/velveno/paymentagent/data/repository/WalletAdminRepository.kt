package pe.velveno.paymentagent.data.repository

import java.io.IOException
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountCreate
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountRead
import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead
import retrofit2.Response

/**
 * Self-service "configurar una cuenta nueva" flow against the backend.
 *
 * Surfaces the backend's business rules as typed outcomes the UI can render
 * without re-parsing status codes:
 *
 * - `409` on THIS device → no-op (already there)
 * - `409 active on another device` → the account isn't configured here but
 *   the backend only allows one active device per account. The user has to
 *   DEACTIVATE it from the other phone before re-enrolling on this one.
 *   We distinguish the two by peeking at the server message.
 * - `400` → wallet provider not available.
 * - `404 device not paired` → the device is no longer paired on the server;
 *   user needs to re-pair.
 * - `422 validation` → field-level validation failure.
 *
 * We also expose reads from the wallet providers endpoint so the UI doesn't
 * have to know which providers exist. Inactive providers are filtered out here.
 */
class WalletAdminRepository(
    private val apiClientFactory: ApiClientFactory,
) {

    suspend fun getWalletProviders(): Result<List<WalletProviderRead>> =
        try {
            // Any exception from the call or the filter becomes a failure; on success callers only
            // see active providers.
            Result.success(
                apiClientFactory.userApi().getWalletProviders()
                    .filter { it.is_active },
            )
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Register a new per-device wallet account. Typed outcome covers every
     * known failure mode so the UI can render a meaningful toast /
     * inline error without parsing HTTP messages at runtime.
     */
    suspend fun createWalletAccount(
        deviceId: String,
        walletProviderCode: String,
        identifier: String?,
        alias: String?,
    ): CreateOutcome {
        return try {
            // userApi() sits inside the try, so a failure while obtaining the client also maps to
            // NetworkError.
            val api = apiClientFactory.userApi()
            // Normalize phone-like identifiers: strip spaces / dashes so
            // "987 123 456" and "987123456" are sent the same way.
            val normalizedIdentifier = identifier
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { WalletAdminRules.normalizeIdentifier(it) }
            // A blank identifier or alias is sent as null, never as an empty string.
            val body = DeviceWalletAccountCreate(
                wallet_provider_code = walletProviderCode,
                account_identifier = normalizedIdentifier,
                alias = alias?.trim()?.takeIf { it.isNotEmpty() },
            )

            val response = api.createWalletAccount(deviceId, body)
            when (response.code()) {
                // A 2xx without a body returns ServerError from the whole function, since the
                // elvis `return` leaves createWalletAccount rather than only this branch.
                201, 200 -> CreateOutcome.Created(
                    response.body() ?: return CreateOutcome.ServerError(response.code()),
                )
                409 -> {
                    // If the error body can't be read, detail is null and the conflict is
                    // classified as AlreadyOnThisDevice.
                    val detail = readErrorBody(response)
                    WalletAdminRules.classifyConflict(detail)
                }
                404 -> CreateOutcome.Rejected("Este teléfono ya no figura como emparejado en el servidor.")
                400 -> CreateOutcome.Rejected("Esa billetera no está disponible. Elige otra.")
                422 -> CreateOutcome.Rejected("Revisa el número: debe tener entre 1 y 100 caracteres.")
                in 500..599 -> CreateOutcome.ServerError(response.code())
                else -> CreateOutcome.ServerError(response.code())
            }
        } catch (e: IOException) {
            // Transport failures and every other exception both end up as NetworkError; only the
            // fallback text differs when the exception has no message.
            CreateOutcome.NetworkError(e.message ?: "Network error")
        } catch (e: Exception) {
            CreateOutcome.NetworkError(e.message ?: "Unknown error")
        }
    }

    /**
     * Read failures are swallowed here so a 409 still yields a classified outcome.
     */
    private fun readErrorBody(response: Response<*>): String? =
        runCatching { response.errorBody()?.string() }.getOrNull()

    sealed interface CreateOutcome {
        data class Created(val account: DeviceWalletAccountRead) : CreateOutcome
        /** Same device already has this account configured. No-op. */
        object AlreadyOnThisDevice : CreateOutcome
        /** Same account exists but is active on another device — user ought to deactivate there first. */
        object ActiveOnAnotherDevice : CreateOutcome
        /** Request refused by the server (400 / 404 / 422) with a user-facing message. */
        data class Rejected(val message: String) : CreateOutcome
        /** Transport failure or unexpected exception. */
        data class NetworkError(val message: String) : CreateOutcome
        /** Other non-success status, or a success response without a body. */
        data class ServerError(val code: Int) : CreateOutcome
    }
}

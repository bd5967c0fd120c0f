package pe.velveno.paymentagent.data.repository

import pe.velveno.paymentagent.data.local.SessionStore
import pe.velveno.paymentagent.data.local.WalletAccountCache
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountWithPackage
import retrofit2.HttpException

/**
 * Cuentas de billetera de este dispositivo: se sincronizan con el servidor (token de
 * dispositivo) y se guardan en [WalletAccountCache].
 */
class WalletAccountRepository(
    private val apiClientFactory: ApiClientFactory,
    private val sessionStore: SessionStore,
) {
    /**
     * The disk cache is reached through the session store's context.
     */
    private val cache = WalletAccountCache(sessionStore.context)

    /** Última lista conocida en memoria. */
    @Volatile
    var cached: List<DeviceWalletAccountWithPackage> = emptyList()
        private set

    suspend fun refresh(): Result<List<DeviceWalletAccountWithPackage>> {
        // Without a device token there is no request at all. The failure is returned and nothing
        // is marked revoked.
        if (sessionStore.getDeviceTokenBlocking().isNullOrBlank()) {
            return Result.failure(IllegalStateException("Sin token de dispositivo"))
        }
        return try {
            val accounts = apiClientFactory.deviceApi().getMyWalletAccounts()
            // Memory is updated before disk, so readers get the new list even while it is being
            // written.
            cached = accounts
            cache.putCached(accounts)
            Result.success(accounts)
        } catch (e: HttpException) {
            // Un 401 con token de dispositivo: el dispositivo fue revocado.
            if (e.code() == 401) sessionStore.setDeviceRevoked(true)
            Result.failure(e)
        } catch (e: Exception) {
            // Other errors, such as network failures, leave both caches holding the last good
            // list.
            Result.failure(e)
        }
    }

    /** La lista en memoria o, si aún no hay, la del caché local. */
    suspend fun getCached(): List<DeviceWalletAccountWithPackage> =
        cached.ifEmpty { cache.getCached().also { cached = it } }
}

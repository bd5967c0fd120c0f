/*
 * Keeps one process-wide set of lazily built data-layer objects: a SessionStore, an
 * ApiClientFactory built on it, and repositories that share that one factory, with the device and
 * wallet-account repositories also sharing the same store. init must run before get. The first
 * call builds the container, and later calls return it and ignore their context.
 */
package pe.velveno.paymentagent.core

import android.content.Context
import pe.velveno.paymentagent.data.local.SessionStore
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.repository.AuthRepository
import pe.velveno.paymentagent.data.repository.DeviceRepository
import pe.velveno.paymentagent.data.repository.HeartbeatRepository
import pe.velveno.paymentagent.data.repository.NotificationRepository
import pe.velveno.paymentagent.data.repository.WalletAccountRepository

class AppContainer(private val context: Context) {

    /**
     * Kotlin's default lazy mode is synchronized, so racing first reads still create only one
     * store.
     */
    val sessionStore: SessionStore by lazy { SessionStore(context) }

    val apiClientFactory: ApiClientFactory by lazy { ApiClientFactory(sessionStore) }

    val authRepository: AuthRepository by lazy { AuthRepository(apiClientFactory) }

    val deviceRepository: DeviceRepository by lazy {
        DeviceRepository(apiClientFactory, sessionStore)
    }

    val walletAccountRepository: WalletAccountRepository by lazy {
        WalletAccountRepository(apiClientFactory, sessionStore)
    }

    val heartbeatRepository: HeartbeatRepository by lazy { HeartbeatRepository(apiClientFactory) }

    val notificationRepository: NotificationRepository by lazy {
        NotificationRepository(apiClientFactory)
    }

    companion object {
        @Volatile
        private var instance: AppContainer? = null

        fun init(context: Context): AppContainer {
            // The second null check inside the lock stops two racing first callers from each
            // building a container.
            return instance ?: synchronized(this) {
                instance ?: AppContainer(context.applicationContext).also {
                    instance = it
                }
            }
        }

        fun get(): AppContainer {
            // Throws IllegalStateException if init has not run yet.
            return checkNotNull(instance) { "AppContainer not initialized" }
        }
    }
}

package pe.velveno.paymentagent.data.remote

import android.util.Log

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

import pe.velveno.paymentagent.BuildConfig
import pe.velveno.paymentagent.data.local.SessionStore
import pe.velveno.paymentagent.data.local.UserSessionStore

import retrofit2.Retrofit

/**
 * Builds and caches the Retrofit clients. Device and user tokens are attached
 * by OkHttp interceptors; the base URL is read from [SessionStore] when a client
 * is built, falling back to a built-in default.
 */
class ApiClientFactory(private val sessionStore: SessionStore) {

    /**
     * ignoreUnknownKeys keeps parsing working when the server adds fields. encodeDefaults makes
     * DTO fields left at their default values still go into request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
    }

    /**
     * One lock guards all four caches and invalidate(), so a build cannot interleave with a clear.
     */
    private val lock = Any()

    @Volatile private var cachedAuthApi: AuthApi? = null
    @Volatile private var cachedPublicApi: PublicApi? = null
    @Volatile private var cachedDeviceApi: DeviceApi? = null
    @Volatile private var cachedUserApi: UserApi? = null

    /**
     * Singleton [UserSessionStore] used both by the user-token interceptor and by
     * [UserTokenAuthenticator]'s refresh path. Lazy so the [android.content.Context]
     * is captured only on first use.
     */
    val userSessionStore: UserSessionStore by lazy { UserSessionStore.get(sessionStore.context) }

    /**
     * refreshCall calls authApi() on every refresh, so after invalidate() it uses the rebuilt
     * client. Refresh goes through the NONE client, so the refresh request carries neither the
     * user interceptor nor the authenticator and cannot recurse into itself.
     */
    val userTokenRefresher: UserTokenRefresher by lazy {
        UserTokenRefresher(
            store = userSessionStore,
            refreshCall = { authApi().refreshSync(it) },
            log = { msg, e -> Log.w(TAG, msg, e) },
        )
    }

    /**
     * [AuthApi] with no auth interceptor — logout/refresh must send a bare Bearer.
     */
    fun authApi(): AuthApi = cachedAuthApi
        ?: synchronized(lock) {
            // Re-check under the lock. Another thread may have built the client while this one
            // waited; without the check both would build one and the last write would win.
            cachedAuthApi
                ?: buildRetrofit(AuthMode.NONE).create(AuthApi::class.java).also { cachedAuthApi = it }
        }

    fun publicApi(): PublicApi = cachedPublicApi
        ?: synchronized(lock) {
            cachedPublicApi
                ?: buildRetrofit(AuthMode.NONE).create(PublicApi::class.java).also { cachedPublicApi = it }
        }

    fun deviceApi(): DeviceApi = cachedDeviceApi
        ?: synchronized(lock) {
            cachedDeviceApi
                ?: buildRetrofit(AuthMode.DEVICE).create(DeviceApi::class.java).also { cachedDeviceApi = it }
        }

    fun userApi(): UserApi = cachedUserApi
        ?: synchronized(lock) {
            cachedUserApi
                ?: buildRetrofit(AuthMode.USER).create(UserApi::class.java).also { cachedUserApi = it }
        }

    /**
     * OkHttp client for the WebSocket connection: no auth interceptor, a 30 s
     * protocol ping and no read timeout. A new client is built on every call.
     */
    fun webSocketClient(): OkHttpClient = baseClientBuilder(AuthMode.NONE)
        .pingInterval(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * `ws(s)://host/api/v1/ws`, derived from the resolved API base URL (the same
     * `http(s)` host the REST API lives on). Resolved at call time so it honours
     * a base-URL override.
     */
    fun webSocketUrl(): String {
        val http = resolveBaseUrl()
        val ws = when {
            http.startsWith("https://") -> "wss://" + http.removePrefix("https://")
            http.startsWith("http://") -> "ws://" + http.removePrefix("http://")
            else -> http
        }
        // A base URL with any other scheme is kept as is, and only "ws" is appended.
        return "${ws}ws"
    }

    /**
     * Only the cached Retrofit APIs are dropped. The next getter call rebuilds with the current
     * base URL. Instances already held by callers keep their old URL, and userSessionStore and
     * userTokenRefresher are kept.
     */
    fun invalidate() = synchronized(lock) {
        cachedAuthApi = null
        cachedPublicApi = null
        cachedDeviceApi = null
        cachedUserApi = null
    }

    /**
     * The base URL is read once here and fixed into this Retrofit instance until invalidate().
     */
    private fun buildRetrofit(mode: AuthMode): Retrofit {
        val baseUrl = resolveBaseUrl()
        val client = baseClientBuilder(mode).build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }

    /**
     * The auth-mode-specific OkHttp client builder shared by the Retrofit clients
     * ([buildRetrofit]) and the WebSocket client ([webSocketClient]). It adds
     * the `X-Client-Platform: android` header on every request, timeouts, and
     * the mode's auth interceptor - device / user bearer-auth, plus the
     * 401 [UserTokenAuthenticator] refresh-and-retry for user clients.
     */
    private fun baseClientBuilder(mode: AuthMode): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(platformInterceptor())
            .apply {
                when (mode) {
                    AuthMode.NONE -> Unit
                    AuthMode.DEVICE -> addInterceptor(deviceAuthInterceptor())
                    AuthMode.USER -> {
                        // Interceptor first, then authenticator — OkHttp runs
                        // authenticators after the request fails and before
                        // re-issuing with the refreshed token.
                        addInterceptor(userAuthInterceptor())
                        // The authenticator shares the single lazy userTokenRefresher across every
                        // USER client.
                        authenticator(UserTokenAuthenticator(userTokenRefresher))
                    }
                }
            }

    /**
     * header() replaces any existing value, so each request carries exactly one X-Client-Platform.
     */
    private fun platformInterceptor(): Interceptor = Interceptor { chain ->
        chain.proceed(
            chain.request().newBuilder()
                .header("X-Client-Platform", "android")
                .build(),
        )
    }

    private fun deviceAuthInterceptor(): Interceptor = Interceptor { chain ->
        // Blocking read; without a token the request is sent unauthenticated.
        val token = sessionStore.getDeviceTokenBlocking()
        val request = chain.request()
        // A blank token is treated the same as a missing one.
        val authed = if (!token.isNullOrBlank()) {
            request.newBuilder().header("Authorization", "Bearer $token").build()
        } else {
            request
        }
        chain.proceed(authed)
    }

    /**
     * An application interceptor runs once per call. Retries issued by the authenticator do not
     * pass back through it, so the retried request keeps whatever Authorization header the
     * authenticator sets.
     */
    private fun userAuthInterceptor(): Interceptor = Interceptor { chain ->
        // Single blocking read — do NOT launch a coroutine or re-read after proceed().
        val token = userSessionStore.getAccessTokenBlocking()
        val request: Request = chain.request()
        // header() overwrites an Authorization header the caller may already have set.
        val authed = if (!token.isNullOrBlank()) {
            request.newBuilder().header("Authorization", "Bearer $token").build()
        } else {
            request
        }
        chain.proceed(authed)
    }

    /**
     * This blocks the calling thread. Any exception from the store, or a null or blank value,
     * falls back to BuildConfig.DEFAULT_BASE_URL.
     */
    private fun resolveBaseUrl(): String {
        val blocking = runCatching { runBlocking { sessionStore.getBaseUrl() } }
            .getOrNull()
        val base = blocking.takeIf { !it.isNullOrBlank() } ?: BuildConfig.DEFAULT_BASE_URL
        return if (base.endsWith("/")) base else "$base/"
    }

    private companion object {
        const val TAG = "ApiClientFactory"
    }
}

/*
 * Declares the device-scoped Retrofit endpoints. `ApiClientFactory.deviceApi()` builds this
 * interface once with `AuthMode.DEVICE` and caches it until `invalidate()`. Each call then gets
 * the platform header and, when a device token is stored, a Bearer header. Paths are relative to
 * the resolved base URL, which always ends in "/".
 */
package pe.velveno.paymentagent.data.remote

import pe.velveno.paymentagent.data.remote.dto.AgentConfigRead
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead
import pe.velveno.paymentagent.data.remote.dto.DeviceRead
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountWithPackage
import pe.velveno.paymentagent.data.remote.dto.HeartbeatRequest
import pe.velveno.paymentagent.data.remote.dto.HeartbeatResponse
import pe.velveno.paymentagent.data.remote.dto.NotificationDailyTotal
import pe.velveno.paymentagent.data.remote.dto.NotificationIngestRequest
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.remote.dto.OrgVoiceSettingsResponse
import pe.velveno.paymentagent.data.remote.dto.VoiceAnnouncementRequest
import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead
import pe.velveno.paymentagent.data.remote.dto.WebHandoffTokenResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Device-scoped endpoints. Every method is wrapped by the device-auth
 * interceptor, so the caller never sets a bearer manually.
 */
interface DeviceApi {

    @POST("heartbeat")
    suspend fun postHeartbeat(@Body body: HeartbeatRequest): HeartbeatResponse

    /**
     * Wrapped in `Response`, so a non-2xx status reaches the caller as a status code with a null
     * body instead of a thrown `HttpException`.
     */
    @POST("notifications")
    suspend fun postNotification(@Body body: NotificationIngestRequest): Response<NotificationRead>

    @GET("devices/me")
    suspend fun getMe(): DeviceRead

    @GET("wallet-providers")
    suspend fun getWalletProviders(): List<WalletProviderRead>

    @GET("devices/me/agent-config")
    suspend fun getAgentConfig(): AgentConfigRead

    @GET("devices/me/wallet-accounts")
    suspend fun getMyWalletAccounts(): List<DeviceWalletAccountWithPackage>

    /**
     * Retrofit leaves out null query values, so omitted dates send no `start_date`/`end_date`;
     * `device_only` is always sent, "false" by default.
     */
    @GET("devices/me/cash-summary")
    suspend fun getMyCashSummary(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("device_only") deviceOnly: Boolean = false,
    ): CashSummaryRead

    /**
     * Offset paging: the second page of 20 is `limit=20`, `skip=20`; any null filter is left out
     * of the URL.
     */
    @GET("devices/me/notifications")
    suspend fun listMyNotifications(
        @Query("limit") limit: Int = 20,
        @Query("skip") skip: Int = 0,
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("wallet_provider_code") walletProviderCode: String? = null,
    ): List<NotificationRead>

    /**
     * Both dates and the time zone are required here. The `tz` value tells the server which local
     * day each total belongs to.
     */
    @GET("devices/me/notifications/daily-totals")
    suspend fun listMyNotificationDailyTotals(
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String,
        @Query("tz") timeZoneId: String,
        @Query("wallet_provider_code") walletProviderCode: String? = null,
    ): List<NotificationDailyTotal>

    @GET("devices/me/voice-settings")
    suspend fun getVoiceSettings(): OrgVoiceSettingsResponse

    @POST("devices/me/voice-announcement")
    @Streaming
    suspend fun createVoiceAnnouncement(
        @Body body: VoiceAnnouncementRequest,
    ): Response<ResponseBody>

    @POST("devices/me/web-handoff")
    suspend fun createWebHandoffToken(): WebHandoffTokenResponse
}

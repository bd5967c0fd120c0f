/*
 * Declares a Retrofit service whose suspend methods each map to one HTTP call on a relative path,
 * resolved against the base URL of the Retrofit instance that builds it. Methods that return a
 * plain DTO hand back the decoded body and throw on a non-2xx status. Methods wrapped in Response
 * return the status, headers and body, and the caller must check isSuccessful itself. Query
 * parameters left null are dropped from the URL, so the optional filters can be combined in any
 * way.
 */
package pe.velveno.paymentagent.data.remote

import pe.velveno.paymentagent.data.remote.dto.AgentSettingsRead
import pe.velveno.paymentagent.data.remote.dto.CashSummaryRead
import pe.velveno.paymentagent.data.remote.dto.ChangePasswordRequest
import pe.velveno.paymentagent.data.remote.dto.DeviceRead
import pe.velveno.paymentagent.data.remote.dto.DeviceRegisterRequest
import pe.velveno.paymentagent.data.remote.dto.DeviceRegisterResponse
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountCreate
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountRead
import pe.velveno.paymentagent.data.remote.dto.InvitationLinkResponse
import pe.velveno.paymentagent.data.remote.dto.NotificationRead
import pe.velveno.paymentagent.data.remote.dto.OrgVoiceSettingsResponse
import pe.velveno.paymentagent.data.remote.dto.OrganizationRead
import pe.velveno.paymentagent.data.remote.dto.OrganizationUpdateRequest
import pe.velveno.paymentagent.data.remote.dto.PlanRead
import pe.velveno.paymentagent.data.remote.dto.RecaudoByWalletRead
import pe.velveno.paymentagent.data.remote.dto.SubscriptionUpgradeRequestRead
import pe.velveno.paymentagent.data.remote.dto.UpgradeRequestCreate
import pe.velveno.paymentagent.data.remote.dto.UserInviteRequest
import pe.velveno.paymentagent.data.remote.dto.UserMeResponse
import pe.velveno.paymentagent.data.remote.dto.UserRead
import pe.velveno.paymentagent.data.remote.dto.UserUpdateMeRequest
import pe.velveno.paymentagent.data.remote.dto.VoiceAnnouncementRequest
import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead

import kotlinx.serialization.json.JsonElement

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Organization-scoped user API.
 */
interface UserApi {
    /**
     * Returns the decoded body directly, so a non-2xx status reaches the caller as an exception
     * from the suspend call rather than as a value.
     */
    @GET("agent-settings")
    suspend fun getAgentSettings(): AgentSettingsRead

    /** Aggregated recaudo for a date range, optionally for one device. */
    @GET("cash-summary")
    suspend fun getCashSummary(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("device_id") deviceId: String? = null,
    ): CashSummaryRead

    /** Recaudo grouped by wallet. */
    @GET("cash-summary/by-wallet")
    suspend fun getCashSummaryByWallet(
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("device_id") deviceId: String? = null,
    ): List<RecaudoByWalletRead>

    /**
     * Takes no filters; the whole list comes in one response and is decoded into a List.
     */
    @GET("wallet-providers")
    suspend fun getWalletProviders(): List<WalletProviderRead>

    @GET("voice-settings")
    suspend fun getVoiceSettings(): OrgVoiceSettingsResponse

    /** Current subscription, read as raw JSON. */
    @GET("subscriptions/me")
    suspend fun getMySubscription(): Response<JsonElement>

    @GET("plans")
    suspend fun getPlans(): List<PlanRead>

    @GET("devices")
    suspend fun listDevices(): List<DeviceRead>

    /**
     * Wrapped in Response so the caller can read the status code of a rejected registration
     * instead of catching an exception.
     */
    @POST("devices/register")
    suspend fun registerDevice(@Body body: DeviceRegisterRequest): Response<DeviceRegisterResponse>

    @PATCH("organizations/me")
    suspend fun updateOrganization(@Body body: OrganizationUpdateRequest): OrganizationRead

    @PATCH("users/me")
    suspend fun updateMe(@Body body: UserUpdateMeRequest): UserMeResponse

    /**
     * deviceId is substituted into the path segment and URL-encoded by Retrofit, so a slash inside
     * the id does not add a path level.
     */
    @POST("devices/{deviceId}/wallet-accounts")
    suspend fun createWalletAccount(
        @Path("deviceId") deviceId: String,
        @Body body: DeviceWalletAccountCreate,
    ): Response<DeviceWalletAccountRead>

    /**
     * Like registerDevice, the Response wrapper leaves the status visible, so a refused invite
     * arrives as a value, while a transport failure still throws.
     */
    @POST("users")
    suspend fun inviteUser(@Body body: UserInviteRequest): Response<UserRead>

    @POST("users/{id}/invitations")
    suspend fun createInvitationLink(@Path("id") userId: String): Response<InvitationLinkResponse>

    /**
     * Response<Unit> lets the caller tell success from failure by status code alone; any response
     * body is discarded.
     */
    @POST("users/me/password")
    suspend fun changePassword(@Body body: ChangePasswordRequest): Response<Unit>

    /**
     * Reads the profile without sending a body and returns the same UserMeResponse type as
     * updateMe.
     */
    @GET("auth/me")
    suspend fun me(): UserMeResponse

    // --- voice announcements ---
    @POST("voice-settings/announce")
    @Streaming
    suspend fun announce(@Body body: VoiceAnnouncementRequest): Response<ResponseBody>

    // --- upgrade requests ---
    @GET("billing/upgrade-requests/current")
    suspend fun getCurrentUpgradeRequest(): Response<SubscriptionUpgradeRequestRead>

    /**
     * The status stays inspectable, so a 4xx answer comes back as a value, while a network failure
     * still throws.
     */
    @POST("billing/upgrade-requests")
    suspend fun createUpgradeRequest(@Body body: UpgradeRequestCreate): Response<SubscriptionUpgradeRequestRead>

    /**
     * Unlike getCurrentUpgradeRequest, this returns the body directly, so a non-2xx status for the
     * given id surfaces as an exception.
     */
    @GET("billing/upgrade-requests/{id}")
    suspend fun getUpgradeRequest(@Path("id") id: String): SubscriptionUpgradeRequestRead

    // --- notifications (read-only) ---
    @GET("notifications")
    suspend fun listNotifications(
        @Query("device_id") deviceId: String? = null,
        @Query("wallet_provider_code") walletProviderCode: String? = null,
        @Query("start_date") startDate: String? = null,
        @Query("end_date") endDate: String? = null,
        @Query("limit") limit: Int = 50,
        @Query("skip") skip: Int = 0,
    ): List<NotificationRead>
}

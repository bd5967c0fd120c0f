package pe.velveno.paymentagent.data.remote

import pe.velveno.paymentagent.data.remote.dto.AccessTokenResponse
import pe.velveno.paymentagent.data.remote.dto.GoogleSignInRequest
import pe.velveno.paymentagent.data.remote.dto.InvitationAcceptRequest
import pe.velveno.paymentagent.data.remote.dto.InvitationPreview
import pe.velveno.paymentagent.data.remote.dto.LoginRequest
import pe.velveno.paymentagent.data.remote.dto.LogoutRequest
import pe.velveno.paymentagent.data.remote.dto.PasswordResetAcceptRequest
import pe.velveno.paymentagent.data.remote.dto.PasswordResetPreview
import pe.velveno.paymentagent.data.remote.dto.RefreshRequest
import pe.velveno.paymentagent.data.remote.dto.SignupRequest

import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/** Public auth endpoints. Unauthenticated — never layered with the user interceptor. */
interface AuthApi {

    /**
     * Paths have no leading "/", so they resolve under the base URL's path. A leading "/" would
     * resolve from the host root instead.
     */
    @POST("auth/signup")
    suspend fun signup(@Body body: SignupRequest): AccessTokenResponse

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): AccessTokenResponse

    @GET("auth/invitations/{token}")
    suspend fun previewInvitation(@Path("token") token: String): InvitationPreview

    /**
     * Accepting returns an access token, so the invitee is signed in by this call.
     */
    @POST("auth/invitations/{token}/accept")
    suspend fun acceptInvitation(
        @Path("token") token: String,
        @Body body: InvitationAcceptRequest,
    ): AccessTokenResponse

    @GET("auth/password-resets/{token}")
    suspend fun previewPasswordReset(
        @Path("token") token: String,
    ): PasswordResetPreview

    /**
     * As with invitations, a successful reset returns an access token directly.
     */
    @POST("auth/password-resets/{token}/accept")
    suspend fun acceptPasswordReset(
        @Path("token") token: String,
        @Body body: PasswordResetAcceptRequest,
    ): AccessTokenResponse

    /** Blocking — invoked from [UserTokenAuthenticator] on an OkHttp worker thread. */
    @POST("auth/refresh")
    fun refreshSync(@Body body: RefreshRequest): Call<AccessTokenResponse>

    /**
     * Revoke the stored refresh token server-side. Returns a raw [Response]
     * rather than a parsed body, so an empty (204 No Content) body never has to
     * be deserialized. Network errors still propagate as throws.
     */
    @POST("auth/logout")
    suspend fun logout(
        @Header("Authorization") bearer: String?,
        @Body body: LogoutRequest,
    ): Response<Unit>

    /** Google sign-in; the raw [Response] is returned so callers can inspect the status. */
    @POST("auth/google")
    suspend fun google(@Body body: GoogleSignInRequest): Response<AccessTokenResponse>
}

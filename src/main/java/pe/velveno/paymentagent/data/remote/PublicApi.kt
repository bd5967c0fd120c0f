package pe.velveno.paymentagent.data.remote

import pe.velveno.paymentagent.data.remote.dto.PlanRead
import pe.velveno.paymentagent.data.remote.dto.PlatformSettingsRead

import retrofit2.http.GET

/**
 * Endpoints reachable without authentication. Neither the device interceptor
 * nor the user interceptor is applied — these are served by the bare client
 * with no `Authorization` header.
 */
interface PublicApi {

    /**
     * These endpoints are served by the NONE client, so no Authorization header is ever attached.
     */
    @GET("plans")
    suspend fun getPlans(): List<PlanRead>

    @GET("platform-settings")
    suspend fun getPlatformSettings(): PlatformSettingsRead
}

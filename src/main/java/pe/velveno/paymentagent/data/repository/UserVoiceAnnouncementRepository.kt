package pe.velveno.paymentagent.data.repository

import android.util.Log
import pe.velveno.paymentagent.audio.VoiceAnnouncementSource
import pe.velveno.paymentagent.audio.VoiceFetchResult
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.OrgVoiceSettingsResponse
import pe.velveno.paymentagent.data.remote.dto.VoiceAnnouncementRequest

class UserVoiceAnnouncementRepository(
    private val apiClientFactory: ApiClientFactory,
) : VoiceAnnouncementSource {

    /** Requests the spoken announcement audio and maps the HTTP outcome onto a [VoiceFetchResult]. */
    override suspend fun fetchDetailed(
        amount: Double,
        payerName: String?,
        eventType: String?,
    ): VoiceFetchResult {
        val start = System.nanoTime()
        return try {
            val response = apiClientFactory.userApi().announce(
                VoiceAnnouncementRequest(amount = amount, payer_name = payerName.orEmpty(), event_type = eventType ?: "payment_notification.received"),
            )
            when (response.code()) {
                200 -> {
                    val bytes = response.body()?.bytes()
                    if (bytes == null) {
                        Log.w(TAG, "Announcement 200 with no body after ${elapsedMs(start)}ms")
                        VoiceFetchResult.Failed
                    } else {
                        Log.i(TAG, "Announcement ready: ${bytes.size} bytes in ${elapsedMs(start)}ms")
                        VoiceFetchResult.Audio(bytes)
                    }
                }
                204 -> {
                    Log.i(TAG, "No announcement: voice disabled for the organization (${elapsedMs(start)}ms)")
                    VoiceFetchResult.DisabledForOrganization
                }
                429 -> {
                    Log.i(TAG, "No announcement: organization rate limit (${elapsedMs(start)}ms)")
                    VoiceFetchResult.RateLimited
                }
                else -> {
                    Log.w(TAG, "No announcement: HTTP ${response.code()} after ${elapsedMs(start)}ms")
                    VoiceFetchResult.Failed
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Announcement request failed after ${elapsedMs(start)}ms", error)
            VoiceFetchResult.Failed
        }
    }

    private fun elapsedMs(startNanos: Long): Long =
        (System.nanoTime() - startNanos) / 1_000_000

    suspend fun getSettings(): Result<OrgVoiceSettingsResponse> = try {
        Result.success(apiClientFactory.userApi().getVoiceSettings())
    } catch (error: Exception) {
        Result.failure(error)
    }
    private companion object {
        const val TAG = "UserVoiceAnnouncement"
    }
}

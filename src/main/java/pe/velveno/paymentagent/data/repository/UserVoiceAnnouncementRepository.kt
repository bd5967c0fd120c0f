/*
 * Fetches the spoken payment-announcement audio through the user API and reads the organization's
 * voice settings. The repository hands its log tag and a lambda that calls the user endpoint to
 * the shared top-level fetch function. That function builds the request, times it, and turns the
 * HTTP status or a thrown exception into a VoiceFetchResult, logging every outcome. Settings come
 * back wrapped in a Result rather than thrown.
 */
package pe.velveno.paymentagent.data.repository

import android.util.Log
import kotlinx.coroutines.CancellationException
import pe.velveno.paymentagent.audio.VoiceAnnouncementSource
import pe.velveno.paymentagent.audio.VoiceFetchResult
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.OrgVoiceSettingsResponse
import pe.velveno.paymentagent.data.remote.dto.VoiceAnnouncementRequest
import okhttp3.ResponseBody
import retrofit2.Response

class UserVoiceAnnouncementRepository(
    private val apiClientFactory: ApiClientFactory,
) : VoiceAnnouncementSource {

    /** Requests the spoken announcement audio and maps the HTTP outcome onto a [VoiceFetchResult]. */
    override suspend fun fetchDetailed(
        amount: Double,
        payerName: String?,
        eventType: String?,
    ): VoiceFetchResult = fetchVoiceAnnouncement(TAG, amount, payerName, eventType) {
        // `it` is the request that fetchVoiceAnnouncement builds, so this lambda only chooses
        // which endpoint receives it.
        apiClientFactory.userApi().announce(it)
    }

    suspend fun getSettings(): Result<OrgVoiceSettingsResponse> = try {
        Result.success(apiClientFactory.userApi().getVoiceSettings())
    } catch (error: Exception) {
        Result.failure(error)
    }
    private companion object {
        const val TAG = "UserVoiceAnnouncement"
    }
}

/**
 * Requests the spoken announcement audio through [announce] (user or device endpoint) and maps the
 * HTTP outcome onto a [VoiceFetchResult]: 200 audio, 204 disabled for the organization, 429 rate
 * limited, anything else failed.
 */
internal suspend fun fetchVoiceAnnouncement(
    tag: String,
    amount: Double,
    payerName: String?,
    eventType: String?,
    announce: suspend (VoiceAnnouncementRequest) -> Response<ResponseBody>,
): VoiceFetchResult {
    // Taken before the call, so every logged duration covers both the network round trip and
    // reading the body.
    val start = System.nanoTime()
    return try {
        // A null payer name is sent as an empty string, and a missing event type falls back to the
        // received-notification type.
        val response = announce(
            VoiceAnnouncementRequest(amount = amount, payer_name = payerName.orEmpty(), event_type = eventType ?: "payment_notification.received"),
        )
        when (response.code()) {
            200 -> {
                // Reads the whole body into memory. A 200 without a body counts as Failed, not as
                // empty audio.
                val bytes = response.body()?.bytes()
                if (bytes == null) {
                    Log.w(tag, "Announcement 200 with no body after ${elapsedMs(start)}ms")
                    VoiceFetchResult.Failed
                } else {
                    Log.i(tag, "Announcement ready: ${bytes.size} bytes in ${elapsedMs(start)}ms")
                    VoiceFetchResult.Audio(bytes)
                }
            }
            204 -> {
                Log.i(tag, "No announcement: voice disabled for the organization (${elapsedMs(start)}ms)")
                VoiceFetchResult.DisabledForOrganization
            }
            429 -> {
                Log.i(tag, "No announcement: organization rate limit (${elapsedMs(start)}ms)")
                VoiceFetchResult.RateLimited
            }
            else -> {
                Log.w(tag, "No announcement: HTTP ${response.code()} after ${elapsedMs(start)}ms")
                VoiceFetchResult.Failed
            }
        }
    } catch (error: CancellationException) {
        // CancellationException is an Exception, so this catch must come before the general one.
        // Without it, a cancelled coroutine would be logged and reported as Failed instead of
        // being cancelled.
        throw error
    } catch (error: Exception) {
        Log.w(tag, "Announcement request failed after ${elapsedMs(start)}ms", error)
        VoiceFetchResult.Failed
    }
}

/**
 * Integer division truncates, so 1,999,999 ns logs as 1 ms.
 */
private fun elapsedMs(startNanos: Long): Long =
    (System.nanoTime() - startNanos) / 1_000_000

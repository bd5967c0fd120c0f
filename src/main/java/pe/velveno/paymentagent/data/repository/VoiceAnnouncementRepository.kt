package pe.velveno.paymentagent.data.repository

import android.util.Log
import pe.velveno.paymentagent.audio.VoiceAnnouncementSource
import pe.velveno.paymentagent.audio.VoiceFetchResult
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.VoiceAnnouncementRequest

/** Par con token de dispositivo de [UserVoiceAnnouncementRepository]. */
class VoiceAnnouncementRepository(
    private val apiClientFactory: ApiClientFactory,
) : VoiceAnnouncementSource {

    override suspend fun fetchDetailed(
        amount: Double,
        payerName: String?,
        eventType: String?,
    ): VoiceFetchResult = try {
        val response = apiClientFactory.deviceApi().createVoiceAnnouncement(
            VoiceAnnouncementRequest(amount = amount, payer_name = payerName.orEmpty(), event_type = eventType ?: EVENT_RECEIVED),
        )
        when (response.code()) {
            200 -> response.body()?.bytes()?.let { VoiceFetchResult.Audio(it) } ?: VoiceFetchResult.Failed
            204 -> VoiceFetchResult.DisabledForOrganization
            429 -> VoiceFetchResult.RateLimited
            else -> {
                Log.w(TAG, "No announcement: HTTP ${response.code()}")
                VoiceFetchResult.Failed
            }
        }
    } catch (error: Exception) {
        Log.w(TAG, "Announcement request failed", error)
        VoiceFetchResult.Failed
    }

    /** Si la organización tiene la voz activada; null si no se pudo saber. */
    suspend fun fetchOrgEnabled(): Boolean? =
        runCatching { apiClientFactory.deviceApi().getVoiceSettings().enabled }.getOrNull()

    private companion object {
        const val TAG = "VoiceAnnouncement"
        const val EVENT_RECEIVED = "payment_notification.received"
    }
}

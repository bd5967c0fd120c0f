package pe.velveno.paymentagent.data.repository

import pe.velveno.paymentagent.audio.VoiceAnnouncementSource
import pe.velveno.paymentagent.audio.VoiceFetchResult
import pe.velveno.paymentagent.data.remote.ApiClientFactory

/** Par con token de dispositivo de [UserVoiceAnnouncementRepository]. */
class VoiceAnnouncementRepository(
    private val apiClientFactory: ApiClientFactory,
) : VoiceAnnouncementSource {

    /**
     * Same request as the user version but through deviceApi, so it is sent with the device token.
     */
    override suspend fun fetchDetailed(
        amount: Double,
        payerName: String?,
        eventType: String?,
    ): VoiceFetchResult = fetchVoiceAnnouncement(TAG, amount, payerName, eventType) {
        // The lambda gets the request that fetchVoiceAnnouncement builds from these arguments.
        apiClientFactory.deviceApi().createVoiceAnnouncement(it)
    }

    /** Si la organización tiene la voz activada; null si no se pudo saber. */
    suspend fun fetchOrgEnabled(): Boolean? =
        runCatching { apiClientFactory.deviceApi().getVoiceSettings().enabled }.getOrNull()

    private companion object {
        const val TAG = "VoiceAnnouncement"
    }
}

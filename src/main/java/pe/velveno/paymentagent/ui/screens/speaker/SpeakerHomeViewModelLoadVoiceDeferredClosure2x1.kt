/*
 * Async block that load runs only when includeSecondary is true.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.OrgVoiceSettingsResponse

/**
 * Fetches the voice announcement settings.
 */
internal class SpeakerHomeViewModelLoadVoiceDeferredClosure2x1(
    private val viewModel: SpeakerHomeViewModel
) : suspend (CoroutineScope) -> Result<OrgVoiceSettingsResponse> {
    /**
     * Its enabled flag updates voiceEnabledForOrganization; a failure keeps the previous flag and
     * is not counted in hasErrors.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<OrgVoiceSettingsResponse> =
        viewModel.voiceRepository.getSettings()
}

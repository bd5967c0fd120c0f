/*
 * An edit block for DataStore.edit that writes the captured enabled flag to
 * KEY_VOICE_ANNOUNCEMENTS_ENABLED, replacing any earlier value.
 */
package pe.velveno.paymentagent.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal class SetVoiceAnnouncementsEnabledEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(
        preferences: MutablePreferences,
    ) {
        preferences[SessionStore.KEY_VOICE_ANNOUNCEMENTS_ENABLED] = enabled
    }
}

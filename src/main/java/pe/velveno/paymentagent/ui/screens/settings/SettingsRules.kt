package pe.velveno.paymentagent.ui.screens.settings

import pe.velveno.paymentagent.data.remote.dto.OrgVoiceSettingsResponse

/** Reglas de la pantalla de Ajustes, sin dependencias de Android. */
object SettingsRules {
    /** Línea de la voz de la organización: activada o no, con la voz y el volumen si los hay. */
    fun voiceLine(info: OrgVoiceSettingsResponse): String {
        // When voice is disabled, the voice and volume are ignored.
        if (!info.enabled) return "Tu organización desactivó los anuncios por voz"
        // Null or blank fields are dropped. Example: voice_id "a" with a blank volume gives
        // "Anuncios por voz activados · voz a".
        val details = listOfNotNull(
            info.voice_id?.ifBlank { null }?.let { "voz $it" },
            info.volume?.ifBlank { null }?.let { "volumen $it" },
        )
        return (listOf("Anuncios por voz activados") + details).joinToString(" · ")
    }
}

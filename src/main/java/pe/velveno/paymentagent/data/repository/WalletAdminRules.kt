/*
 * Normalizes identifiers before the create request, maps a 409 error body to one of two conflict
 * outcomes, and turns any outcome into user-facing text, returning null only for Created.
 */
package pe.velveno.paymentagent.data.repository

internal object WalletAdminRules {

    fun normalizeIdentifier(raw: String): String {
        val trimmed = raw.trim()
        val phoneLike = trimmed.replace(" ", "").replace("-", "")
        // Spaces and dashes are dropped only if the rest is all digits: "987-123 456" becomes
        // "987123456", while "ab-12" stays "ab-12"; an empty result also falls back to the trimmed
        // text.
        return if (phoneLike.isNotEmpty() && phoneLike.all { it.isDigit() }) {
            phoneLike
        } else {
            trimmed
        }
    }

    fun classifyConflict(detail: String?): WalletAdminRepository.CreateOutcome {
        val lower = detail.orEmpty().lowercase()
        // Case-insensitive substring match; a null or non-matching detail counts as already on
        // this device.
        return if ("another device" in lower) {
            WalletAdminRepository.CreateOutcome.ActiveOnAnotherDevice
        } else {
            WalletAdminRepository.CreateOutcome.AlreadyOnThisDevice
        }
    }

    fun message(outcome: WalletAdminRepository.CreateOutcome): String? =
        when (outcome) {
            is WalletAdminRepository.CreateOutcome.Created -> null
            WalletAdminRepository.CreateOutcome.AlreadyOnThisDevice ->
                "Ya está configurada en este teléfono."
            WalletAdminRepository.CreateOutcome.ActiveOnAnotherDevice ->
                "Esa cuenta ya está activa en otro teléfono — desactívala allí primero."
            is WalletAdminRepository.CreateOutcome.Rejected -> outcome.message
            is WalletAdminRepository.CreateOutcome.NetworkError ->
                "No se pudo conectar. Verifica tu conexión o la URL del servidor en Ajustes."
            is WalletAdminRepository.CreateOutcome.ServerError ->
                "El servidor respondió con un error (${outcome.code}). Inténtalo de nuevo."
        }
}

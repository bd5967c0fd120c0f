package pe.velveno.paymentagent.ui.screens.firstrun

/**
 * FirstRunUiState starts in CHECKING until the remote check settles on another value.
 */
enum class PairedDeviceCheck {
    /** Aún no se resolvió si la credencial local sigue siendo válida. */
    CHECKING,

    /** El dispositivo emparejado sigue siendo válido. */
    VERIFIED,

    /** El dispositivo emparejado fue revocado o ya no existe. */
    REVOKED,

    /** La verificación remota no pudo resolverse. */
    UNREACHABLE,
}

/*
 * Maps three Bluetooth permission flags to the shared PermissionState: granted wins, otherwise a
 * denial after asking is treated as permanent, else Missing.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import pe.velveno.paymentagent.ui.components.PermissionState

/**
 * Reglas del permiso de Bluetooth según el patrón [PermissionState] compartido.
 */
internal object BluetoothPermissionRules {
    const val GRANT_ACTION_LABEL = "Conceder permiso"

    fun state(
        granted: Boolean,
        askedThisSession: Boolean,
        showRationale: Boolean,
    ): PermissionState = when {
        granted -> PermissionState.Granted
        // With granted=false, askedThisSession=false and showRationale=false, this is skipped and
        // the result is Missing, not DeniedPermanently.
        askedThisSession && !showRationale -> PermissionState.DeniedPermanently
        else -> PermissionState.Missing(actionLabel = GRANT_ACTION_LABEL)
    }
}

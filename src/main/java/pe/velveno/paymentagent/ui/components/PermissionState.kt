package pe.velveno.paymentagent.ui.components

/** Estado de un permiso o requisito del teléfono en las listas de verificación. */
sealed interface PermissionState {
    data object Granted : PermissionState

    /** Se pidió y el sistema ya no muestra el diálogo. */
    data object DeniedPermanently : PermissionState

    /** Sin dato todavía (sin conexión): no se inventa un estado. */
    data object Offline : PermissionState

    data class Missing(val actionLabel: String = "Conceder") : PermissionState

    /** No se puede verificar; solo marcar como revisado. */
    data class Unverifiable(val reviewed: Boolean) : PermissionState
}

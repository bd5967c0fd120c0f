package pe.velveno.paymentagent.ui.screens.firstrun

import android.os.Build
import pe.velveno.paymentagent.data.remote.dto.DeviceRead

/**
 * Estado del flujo de primer uso.
 */
data class FirstRunUiState(
    /** Resultado de verificar el dispositivo emparejado contra el backend. */
    val pairedCheck: PairedDeviceCheck = PairedDeviceCheck.CHECKING,
    /** Dispositivo emparejado que devolvió el backend; null si no se conoce. */
    val pairedDevice: pe.velveno.paymentagent.data.remote.dto.DeviceRead? = null,
    /** Nombre con el que el dispositivo se conocía localmente. */
    val storedDeviceLabel: String? = null,
    /**
     * Nota informativa cuando el teléfono se desvinculó al detectar que cobraba
     * para OTRA organización.
     */
    val unlinkedFromOtherOrganization: Boolean = false,
    /** Parada de la captura en curso. */
    val isStoppingCapture: Boolean = false,
    /**
     * Nombre del dispositivo para el formulario de emparejamiento. El default se
     * arma de `Build` (ej: "Samsung SM-S901B") y el usuario puede editarlo.
     */
    val deviceLabel: String = FirstRunRules.defaultDeviceLabel(Build.MANUFACTURER, Build.MODEL),
    val isPairing: Boolean = false,
    val pairingError: String? = null,
    /**
     * ¿La organización ya tiene algún Android operativo? Null = todavía no se
     * consultó.
     */
    val orgHasCapturer: Boolean? = null,
    /** Consulta de los dispositivos de la organización en curso. */
    val isCheckingOrgDevices: Boolean = false,
    /** Ya se pidió POST_NOTIFICATIONS. */
    val postNotificationsAsked: Boolean = false,
    /** Secciones cuyo panel de ajustes ya se abrió automáticamente. */
    val autoLaunched: Set<Int> = emptySet(),
    /** El usuario marcó "ya lo autoricé" en la acción manual de autoarranque. */
    val autostartReviewed: Boolean = false,
)

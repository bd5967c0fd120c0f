package pe.velveno.paymentagent.ui.screens.firstrun

import pe.velveno.paymentagent.data.remote.dto.DeviceRead

/**
 * Reglas del flujo de primer uso.
 *
 * Constantes + helpers puros sin dependencia de Android/IO.
 */
@Suppress("TooManyFunctions")
internal object FirstRunRules {
    /** Mensaje accionable para cualquier fallo de conexión con el servidor. */
    const val NETWORK_MESSAGE =
        "No se pudo conectar. Verifica tu conexi\u00f3n o la URL del servidor en Ajustes."

    /** Mensaje accionable cuando la sesión venció. */
    const val SESSION_EXPIRED_MESSAGE =
        "Tu sesi\u00f3n venci\u00f3. Cierra sesi\u00f3n desde Ajustes y vuelve a ingresar."

    /** Mensaje accionable cuando la org alcanzó su cupo de emparejamientos. */
    const val RATE_LIMIT_MESSAGE =
        "Tu organizaci\u00f3n alcanz\u00f3 el l\u00edmite de 10 tel\u00e9fonos emparejados por hora. " +
            "Int\u00e9ntalo m\u00e1s tarde."

    /**
     * Any subscription status other than past_due, including null, is shown as this.
     */
    const val STATUS_NONE = "none"
    const val STATUS_PAST_DUE = "past_due"
    const val PLATFORM_ANDROID = "android"
    const val DEVICE_STATUS_ACTIVE = "active"
    /**
     * Checked against the trimmed label, so surrounding spaces never count toward the limit.
     */
    const val MAX_DEVICE_LABEL_LENGTH = 100

    /** Nota de desvinculación cuando el teléfono cobraba para OTRA organización. */
    const val OTHER_ORGANIZATION_NOTICE = "Este teléfono cobraba para otro negocio; se desvinculó."

    /**
     * Estado de suscripción a mostrar en la pantalla de bloqueo: solo se distingue
     * `past_due`; cualquier otro valor cae a `STATUS_NONE`.
     */
    fun blockedStatus(profileSubscriptionStatus: String?): String =
        if (profileSubscriptionStatus == STATUS_PAST_DUE) STATUS_PAST_DUE else STATUS_NONE

    /** Título de la pantalla de bloqueo según el estado de suscripción bloqueado. */
    fun blockedTitle(status: String): String =
        when (status) {
            STATUS_PAST_DUE -> "Tu suscripción tiene un pago vencido"
            else -> "Tu organización no tiene una suscripción activa"
        }

    /**
     * El teléfono está registrado a OTRA organización. Es tolerante: si alguna de
     * las dos organizaciones es nula o vacía, se considera que no.
     */
    fun belongsToAnotherOrganization(
        deviceOrganizationId: String?,
        profileOrganizationId: String?,
    ): Boolean {
        // A blank or missing id counts as unknown, so it never causes an unlink.
        if (deviceOrganizationId.isNullOrBlank() || profileOrganizationId.isNullOrBlank()) {
            return false
        }
        // Exact, case-sensitive comparison of the two ids.
        return deviceOrganizationId != profileOrganizationId
    }

    /** Capturador operativo = dispositivo Android en estado `active`. */
    fun isActiveAndroidCapturer(
        platform: String?,
        status: String?,
    ): Boolean = platform.equals(PLATFORM_ANDROID, ignoreCase = true) &&
        status.equals(DEVICE_STATUS_ACTIVE, ignoreCase = true)

    /** Hay algún capturador operativo en la lista de la organización. */
    fun orgHasCapturer(devices: List<DeviceRead>?): Boolean =
        devices?.any { isActiveAndroidCapturer(it.platform, it.status) } == true

    /**
     * Default del nombre: "Manufacturer Model" con el Manufacturer capitalizado
     * ("xiaomi 23113RKC6G" → "Xiaomi 23113RKC6G"). Si el Model ya empieza con el
     * fabricante (MANUFACTURER "samsung", MODEL "samsung SM-S901B") se usa solo el
     * Model tal cual.
     */
    fun defaultDeviceLabel(
        manufacturer: String?,
        model: String?,
    ): String {
        // Lowercasing first makes "XIAOMI" become "Xiaomi". Locale.ROOT keeps the casing
        // independent of the device language.
        val man = manufacturer?.trim().orEmpty().lowercase(java.util.Locale.ROOT).replaceFirstChar { it.titlecase(java.util.Locale.ROOT) }
        val mod = model?.trim().orEmpty()
        val joined =
            when {
                // A missing manufacturer leaves just the trimmed model.
                man.isEmpty() -> mod
                mod.isEmpty() -> man
                // Case-insensitive prefix check, so model "samsung SM-S901B" with manufacturer
                // "Samsung" is kept as is.
                mod.lowercase(java.util.Locale.ROOT).startsWith(man.lowercase(java.util.Locale.ROOT)) -> mod
                else -> "$man $mod"
            }
        // This is reached only when both the manufacturer and the model are empty after trimming.
        return joined.ifBlank { "Este teléfono" }
    }

    /** Nombre válido: 1..100 caracteres tras trim. */
    fun isValidDeviceLabel(label: String): Boolean = label.trim().length in 1..MAX_DEVICE_LABEL_LENGTH

    /** Primer nombre; null si viene vacío/nulo. */
    fun firstName(fullName: String?): String? = fullName?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.ifEmpty { null }

    /** Título de la card de autoarranque según la marca. */
    fun autostartTitle(manufacturer: String?): String {
        // This uses the same casing as defaultDeviceLabel, so the brand reads the same in both
        // places.
        val brand = manufacturer?.trim().orEmpty().lowercase(java.util.Locale.ROOT).replaceFirstChar { it.titlecase(java.util.Locale.ROOT) }
        return if (brand.isEmpty()) "Autoarranque" else "Autoarranque ($brand)"
    }
}

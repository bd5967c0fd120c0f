package pe.velveno.paymentagent.util

import pe.velveno.paymentagent.ui.components.PermissionState

/**
 * Constructores de [PermissionState] a partir de señales crudas de
 * sistema. Módulo puro (sin Android).
 */
object PermissionStates {

    /**
     * These indices are positions in the states list given to nextToLaunch, so that list must
     * follow this order.
     */
    const val INDEX_POST_NOTIFICATIONS = 0
    const val INDEX_NOTIFICATION_ACCESS = 1
    const val INDEX_BATTERY = 2
    const val INDEX_AUTOSTART = 3
    const val INDEX_WALLET_ACCOUNTS = 4

    /** Permisos que se abren solos en el primer ingreso. */
    val AUTO_LAUNCHABLE: Set<Int> = setOf(
        INDEX_POST_NOTIFICATIONS,
        INDEX_NOTIFICATION_ACCESS,
        INDEX_BATTERY,
    )

    /**
     * Permiso runtime de Android (p. ej. POST_NOTIFICATIONS). "Negado para
     * siempre" = ya se pidió en esta instalación y el sistema ya no muestra el
     * diálogo (`!shouldShowRationale`).
     */
    fun runtime(
        granted: Boolean,
        askedInThisInstall: Boolean,
        shouldShowRationale: Boolean,
    ): PermissionState = when {
        granted -> PermissionState.Granted
        // Before the first request the system also reports no rationale, so askedInThisInstall
        // keeps a never-asked permission from counting as permanently denied.
        askedInThisInstall && !shouldShowRationale -> PermissionState.DeniedPermanently
        else -> PermissionState.Missing()
    }

    /** Permiso de ajustes con chequeo nativo real (acceso a notificaciones, anulación de batería). */
    fun toggle(granted: Boolean, actionLabel: String = "Abrir"): PermissionState =
        if (granted) PermissionState.Granted else PermissionState.Missing(actionLabel)

    /** Inicio automático: no se puede verificar, solo marcar como revisado. */
    fun autostart(reviewed: Boolean): PermissionState = PermissionState.Unverifiable(reviewed)

    /**
     * Cuenta de Wallet: [activeCount] = cuentas activas;
     * null = aún no hay dato → "sin conexión", no se
     * inventa un estado.
     */
    fun walletAccounts(activeCount: Int?, actionLabel: String = "Agregar cuenta"): PermissionState =
        when {
            // Null is checked first, so an unknown count shows as offline, never as missing.
            activeCount == null -> PermissionState.Offline
            activeCount > 0 -> PermissionState.Granted
            else -> PermissionState.Missing(actionLabel)
        }

    /**
     * Siguiente permiso a abrir solo: el primero faltante
     * entre los auto-disparables que aún no se lanzó.
     */
    fun nextToLaunch(
        states: List<PermissionState>,
        alreadyLaunched: Set<Int>,
        autoLaunchable: Set<Int> = AUTO_LAUNCHABLE,
    ): Int? {
        // The lowest index wins. Only Missing qualifies, so DeniedPermanently and Offline never
        // open by themselves. Indices already in alreadyLaunched are skipped even while still
        // missing, so each opens at most once per set.
        for (i in states.indices) {
            if (i in autoLaunchable && i !in alreadyLaunched &&
                states[i] is PermissionState.Missing
            ) return i
        }
        return null
    }

    /**
     * "Cumplido": Granted del sistema, o Unverifiable revisado.
     * [PermissionState.Missing], [PermissionState.DeniedPermanently] y
     * [PermissionState.Offline] no cuentan como cumplidos.
     */
    fun isSatisfied(state: PermissionState): Boolean = when (state) {
        // With no else branch, a new PermissionState must be classified here before this compiles.
        PermissionState.Granted -> true
        is PermissionState.Unverifiable -> state.reviewed
        is PermissionState.Missing,
        PermissionState.DeniedPermanently,
        PermissionState.Offline,
        -> false
    }
}

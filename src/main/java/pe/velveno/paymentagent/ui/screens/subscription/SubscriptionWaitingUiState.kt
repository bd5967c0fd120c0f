/*
 * Immutable state for the waiting screen. The defaults start in loading with no request, phase,
 * countdown, QR or error, and with offline, showHelp and resolvedHandedOff all false.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import pe.velveno.paymentagent.data.remote.dto.SubscriptionUpgradeRequestRead
import pe.velveno.paymentagent.data.repository.UpgradeRequestRules

data class SubscriptionWaitingUiState(
    val isLoading: Boolean = true,
    val request: SubscriptionUpgradeRequestRead? = null,
    val phase: UpgradeRequestRules.Phase? = null,
    val remainingMillis: Long? = null,
    val qrUrl: String? = null,
    val error: String? = null,
    val offline: Boolean = false,
    val showHelp: Boolean = false,
    val resolvedHandedOff: Boolean = false,
)

/*
 * Holds the result screen's state, starting in loading with no phase, no confirmed lines and no
 * error.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import pe.velveno.paymentagent.data.repository.UpgradeRequestRules

data class SubscriptionResultUiState(
    val isLoading: Boolean = true,
    val phase: UpgradeRequestRules.Phase? = null,
    val confirmedLines: List<String> = emptyList(),
    val error: String? = null
)

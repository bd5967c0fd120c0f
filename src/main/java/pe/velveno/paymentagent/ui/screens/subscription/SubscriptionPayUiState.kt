/*
 * Holds the subscription payment screen state as an immutable snapshot. The defaults describe the
 * first load with no plan yet, and the derived flags decide whether a payment request can be
 * submitted.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import pe.velveno.paymentagent.data.remote.dto.PlanRead
import pe.velveno.paymentagent.data.repository.UpgradeRequestRules

data class SubscriptionPayUiState(
    val isLoading: Boolean = true,
    val plan: PlanRead? = null,
    val status: String? = null,
    val periodEndLabel: String? = null,
    val payerName: String = "",
    val submitting: Boolean = false,
    val error: String? = null,
    val conflict: Boolean = false,
    val resolvingConflict: Boolean = false,
) {
    val payerNameValid: Boolean get() = UpgradeRequestRules.isPayerNameValid(payerName)
    /**
     * Submitting needs a loaded plan and a valid name, and is blocked while a submit or a conflict
     * resolution is in progress.
     */
    val canSubmit: Boolean get() = plan != null && payerNameValid && !submitting && !resolvingConflict
}

package pe.velveno.paymentagent.ui.screens.subscription

import pe.velveno.paymentagent.data.remote.dto.PlanRead
import pe.velveno.paymentagent.data.remote.dto.SubscriptionRead

/**
 * Starts loading with nothing fetched; hasLoaded is tracked apart from isLoading.
 */
data class SubscriptionUiState(
    val isLoading: Boolean = true,
    val subscription: SubscriptionRead? = null,
    val plan: PlanRead? = null,
    val hasLoaded: Boolean = false,
    val error: String? = null,
    /** Id of the member's open upgrade request, or null when there is none. */
    val openRequestId: String? = null,
    val memberSeesOpenRequest: Boolean = false,
    /** Pending navigation target, if any. */
    val redirect: SubscriptionRedirect? = null
)

/*
 * Suspending callable taking a coroutine scope; each invocation only asks the view model to reload
 * its subscription badge.
 */
package pe.velveno.paymentagent.ui.screens.settings

import kotlinx.coroutines.CoroutineScope

internal class SettingsViewModelRefreshOnResumeAClosure1x1(
    private val model: SettingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.loadSubscriptionBadge()
    }
}

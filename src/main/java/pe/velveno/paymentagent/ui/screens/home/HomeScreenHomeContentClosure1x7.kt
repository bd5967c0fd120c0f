/*
 * Lazy-list item that shows SessionEndedBanner. The reason and organization may each be null and
 * are forwarded as they are, so any handling of absent values rests with SessionEndedBanner.
 */
package pe.velveno.paymentagent.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenHomeContentClosure1x7(
    private val sessionEndedReason: String?,
    private val sessionOrganization: String?,
    private val onSignInExpired: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    SessionEndedBanner(sessionEndedReason, sessionOrganization, onSignInExpired)
  }
}

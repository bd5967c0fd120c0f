/*
 * Lazy-list item that shows SubscriptionBanner for one banner variant together with the callback
 * that opens the subscription screen.
 */
package pe.velveno.paymentagent.ui.screens.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.data.repository.SubscriptionRules

internal class HomeScreenHomeContentClosure1x6(
    private val subscriptionBanner: SubscriptionRules.BannerVariant,
    private val onOpenSubscription: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    SubscriptionBanner(subscriptionBanner, onOpenSubscription)
  }
}

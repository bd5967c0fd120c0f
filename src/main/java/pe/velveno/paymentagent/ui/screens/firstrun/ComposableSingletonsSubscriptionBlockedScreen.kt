/*
 * Exposes the three subscription-blocked button contents as references to top-level RowScope
 * lambdas, the receiver a Material 3 button's content slot expects.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSubscriptionBlockedScreen {
  val `lambda-1`: @Composable RowScope.() -> Unit = subscriptionPayButtonContent
  val `lambda-2`: @Composable RowScope.() -> Unit = subscriptionSpeakerOnlyButtonContent
  val `lambda-3`: @Composable RowScope.() -> Unit = subscriptionSpeakerButtonContent
}

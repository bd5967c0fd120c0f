/*
 * Gathers the wallet setup retry-button content and the number and alias field texts; the field
 * texts lack a RowScope receiver, fitting text-field label and placeholder slots.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWalletSetupScreen {
  val `lambda-1`: @Composable RowScope.() -> Unit = walletRetryButtonContent
  val `lambda-2`: @Composable () -> Unit = walletNumberLabel
  val `lambda-3`: @Composable () -> Unit = walletNumberPlaceholder
  val `lambda-4`: @Composable () -> Unit = walletAliasLabel
  val `lambda-5`: @Composable () -> Unit = walletAliasPlaceholder
}

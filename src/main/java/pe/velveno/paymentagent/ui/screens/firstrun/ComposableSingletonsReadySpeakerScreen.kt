/*
 * Exposes the speaker-ready screen's arrow icon and home-button content as shared references to
 * the top-level lambdas.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReadySpeakerScreen {
  val `lambda-1`: @Composable () -> Unit = readySpeakerArrowIcon
  val `lambda-2`: @Composable RowScope.() -> Unit = readySpeakerHomeButtonContent
}

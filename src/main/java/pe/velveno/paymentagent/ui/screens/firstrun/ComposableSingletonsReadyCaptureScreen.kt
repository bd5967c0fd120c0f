/*
 * Keeps the capture-ready screen's button contents as lambdas created once with the object, so
 * callers pass one stable reference across recompositions.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.R

internal object ComposableSingletonsReadyCaptureScreen {
  /**
   * Platform muted-call icon in its own colors, as Color.Unspecified skips content tinting,
   * followed by localized text 8 dp to its right.
   */
  val `lambda-1`: @Composable RowScope.() -> Unit = {
    Icon(painter = painterResource(android.R.drawable.stat_notify_call_mute), contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Unspecified)
    Text(text = stringResource(R.string.ready_capture_cta), modifier = Modifier.padding(start = 8.dp))
  }
  /**
   * Refers to the same lambda as the top-level value.
   */
  val `lambda-2`: @Composable RowScope.() -> Unit = readyCapturePrinterButtonContent
  val `lambda-3`: @Composable RowScope.() -> Unit = readyCaptureInviteButtonContent
}

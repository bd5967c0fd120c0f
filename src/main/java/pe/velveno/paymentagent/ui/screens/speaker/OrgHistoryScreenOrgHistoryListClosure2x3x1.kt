/*
 * Renders a full-width list item holding a centered text button that opens the captured url
 * through the supplied callback.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class OrgHistoryScreenOrgHistoryListClosure2x3x1(
    private val onOpenPanelWeb: (String) -> Unit,
    private val url: String,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
      Box(
          modifier = Modifier.fillMaxWidth(),
          contentAlignment = Alignment.Center,
      ) {
        // Each click forwards the url captured when this item was built, unchanged, to
        // onOpenPanelWeb.
        TextButton(onClick = { onOpenPanelWeb(url) }) {
          // The label is a literal Spanish string, so changing it means editing this line.
          Text("Abrir panel web")
        }
      }
    }
}

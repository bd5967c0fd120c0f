/*
 * Suspend lambda that builds a handoff URL from the panel URL and opens it with an ACTION_VIEW
 * intent.
 */
package pe.velveno.paymentagent.ui.screens.history

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class HistoryScreenHistoryScreenClosure6x4x5x1(
    private val viewModel: HistoryViewModel,
    private val url: String,
    private val context: Context,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This call sits outside runCatching, so exceptions from building the URL still propagate
        // to the caller.
        val target = viewModel.buildPanelWebUrlWithHandoff(url)
        // Failures to launch the browser are ignored.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        }
    }
}

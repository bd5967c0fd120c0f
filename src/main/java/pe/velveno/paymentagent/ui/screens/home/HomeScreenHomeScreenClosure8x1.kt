/*
 * Suspend block that calls refreshLive on the view model every 20 seconds until its coroutine is
 * cancelled.
 */
package pe.velveno.paymentagent.ui.screens.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class HomeScreenHomeScreenClosure8x1(
    private val viewModel: HomeViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Refresca los datos en vivo cada 20 segundos
        while (true) {
            // The wait comes first, so the first refresh happens 20 seconds after start.
            delay(20_000L)
            viewModel.refreshLive()
        }
    }
}

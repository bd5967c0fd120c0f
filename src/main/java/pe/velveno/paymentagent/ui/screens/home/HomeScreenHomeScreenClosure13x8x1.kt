/*
 * Suspending action that asks HomeViewModel.reprintReceipt to reprint one notification's receipt
 * and shows any returned message as a snackbar.
 */
package pe.velveno.paymentagent.ui.screens.home

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.data.remote.dto.NotificationRead

internal class HomeScreenHomeScreenClosure13x8x1(
    private val viewModel: HomeViewModel,
    private val context: Context,
    private val notification: NotificationRead,
    private val snackbarHostState: SnackbarHostState?,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // A null result or a null snackbarHostState means no snackbar. When one is shown, showSnackbar
    // suspends this coroutine until it is dismissed.
    viewModel.reprintReceipt(context, notification)?.let { snackbarHostState?.showSnackbar(it) }
  }
}

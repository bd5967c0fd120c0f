package pe.velveno.paymentagent.ui.screens.home

import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.core.AppContainer

internal class HomeScreenHomeScreenClosure13x5x1(
    private val onSignInAgain: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Drop the stored device credentials before going back to sign-in.
    AppContainer.get().sessionStore.clearDeviceCredentials()
    // Runs only after clearDeviceCredentials returns, so if clearing throws, sign-in is never
    // reached.
    onSignInAgain()
  }
}

package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back button in the top bar; invokes [onBack] when pressed.
 */
internal class AccountScreenAccountScreenClosure1x1(private val onBack: () -> Unit): @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The icon content is shared; only the click callback varies per instance.
        IconButton(onClick = onBack, content = ComposableSingletonsAccountScreen.`lambda-2`)
    }
}

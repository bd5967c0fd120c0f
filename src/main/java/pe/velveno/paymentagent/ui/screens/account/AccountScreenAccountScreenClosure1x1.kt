package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Back button in the top bar; invokes [onBack] when pressed.
 */
internal class AccountScreenAccountScreenClosure1x1(private val onBack: () -> Unit): Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        if ((changed and 0xb) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            IconButton(onClick = onBack, content = `ComposableSingletons$AccountScreenKt`.`lambda-2`)
        }
    }
}

package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

internal class AccountScreenAccountScreenClosure3x5x1x2(private val edit: AccountEdit): Function2<Composer, Int, Unit> {
    @Composable
    override operator fun invoke(composer: Composer, changed: Int) {
        if ((changed and 0xb) == 0x2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text(
                text = if (this.edit == AccountEdit.NAME) "Tu nombre" else "Nombre del negocio"
            )
        }
    }
}

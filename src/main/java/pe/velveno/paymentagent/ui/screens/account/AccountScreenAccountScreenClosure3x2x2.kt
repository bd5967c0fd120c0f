package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AccountScreenAccountScreenClosure3x2x2(private val uiState: State<AccountUiState>): Function3<RowScope, Composer, Int, Unit> {

    @Composable
    override operator fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        if ((changed and 0x51) == 0x10 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (this.uiState.value.busy) {
                composer.startReplaceGroup(-2071212416)
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-2071083425)
                Text(
                    text = "Guardar"
                )
                composer.endReplaceGroup()
            }
        }
    }
}

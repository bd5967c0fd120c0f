package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Botón que descarta la edición.
internal object AccountScreenLambda3 : @Composable (RowScope) -> Unit {
    /**
     * The RowScope argument is required by the slot type but not used.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text("Cancelar")
    }
}

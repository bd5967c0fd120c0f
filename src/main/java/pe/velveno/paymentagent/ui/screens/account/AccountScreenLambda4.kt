package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Botón que descarta el cierre de sesión.
internal object AccountScreenLambda4 : @Composable (RowScope) -> Unit {
    /**
     * The RowScope argument is required by the slot type but not used.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text("Cancelar")
    }
}

package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Título de la barra superior.
internal object AccountScreenLambda1 : @Composable () -> Unit {
    /**
     * Plain text only; the TopAppBar title slot applies the title style.
     */
    @Composable
    override fun invoke() {
        Text("Mi cuenta")
    }
}

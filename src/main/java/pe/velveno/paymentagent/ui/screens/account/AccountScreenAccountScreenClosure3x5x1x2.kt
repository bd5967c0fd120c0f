/*
 * Composable field label whose text depends on the AccountEdit value fixed at construction.
 */
package pe.velveno.paymentagent.ui.screens.account

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AccountScreenAccountScreenClosure3x5x1x2(private val edit: AccountEdit): @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
            // NAME gives "Tu nombre", and BUSINESS, the only other value, gives "Nombre del
            // negocio".
            Text(
                text = if (this.edit == AccountEdit.NAME) "Tu nombre" else "Nombre del negocio"
            )
    }
}

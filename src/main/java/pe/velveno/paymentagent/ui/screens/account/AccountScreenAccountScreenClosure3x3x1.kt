/*
 * Zero-argument callback that forwards each call to the captured view model's cancelEdit.
 */
package pe.velveno.paymentagent.ui.screens.account

internal class AccountScreenAccountScreenClosure3x3x1(private val viewModel: AccountViewModel): Function0<Unit> {
    override operator fun invoke() {
        this.viewModel.cancelEdit()
    }
}

/*
 * Zero-argument callback that forwards each call to the captured view model's requestLogout.
 */
package pe.velveno.paymentagent.ui.screens.account

internal class AccountScreenAccountScreenClosure2x1x5(private val viewModel: AccountViewModel): Function0<Unit> {
    override operator fun invoke() {
        this.viewModel.requestLogout()
    }
}

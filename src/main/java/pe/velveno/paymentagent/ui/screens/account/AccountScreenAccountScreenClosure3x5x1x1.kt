/*
 * Single-string callback that passes each new value unchanged to the view model's onDraftChange.
 */
package pe.velveno.paymentagent.ui.screens.account

internal class AccountScreenAccountScreenClosure3x5x1x1(private val viewModel: AccountViewModel): Function1<String, Unit> {
    override operator fun invoke(value: String) {
        this.viewModel.onDraftChange(value)
    }
}

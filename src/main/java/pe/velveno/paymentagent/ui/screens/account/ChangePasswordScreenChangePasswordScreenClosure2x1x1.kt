/*
 * Forwards each edited current-password text to the view model's onCurrentChange, passing the
 * value unchanged.
 */
package pe.velveno.paymentagent.ui.screens.account

internal class ChangePasswordScreenChangePasswordScreenClosure2x1x1(private val receiver: ChangePasswordViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.onCurrentChange(value)
}

/*
 * Forwards each edited new-password text unchanged to the view model's onNewChange handler.
 */
package pe.velveno.paymentagent.ui.screens.account

internal class ChangePasswordScreenChangePasswordScreenClosure2x1x3(private val receiver: ChangePasswordViewModel) : (String) -> Unit {
    override fun invoke(value: String) = receiver.onNewChange(value)
}

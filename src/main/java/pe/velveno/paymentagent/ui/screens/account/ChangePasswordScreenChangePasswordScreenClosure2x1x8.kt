/*
 * Turns the view model's submit into a no-argument callback, such as a button's onClick.
 */
package pe.velveno.paymentagent.ui.screens.account

internal class ChangePasswordScreenChangePasswordScreenClosure2x1x8(private val receiver: ChangePasswordViewModel) : () -> Unit {
    override fun invoke() = receiver.submit()
}

/*
 * Wraps a LoginViewModel as a one-argument String callback, passing each password edit unchanged
 * to onPasswordChange.
 */
package pe.velveno.paymentagent.ui.screens.access

// Bound reference to LoginViewModel::onPasswordChange
internal class LoginScreenLoginScreenClosure2x3(private val viewModel: LoginViewModel) : Function1<String, Unit> {
    override fun invoke(password: String) {
        viewModel.onPasswordChange(password)
    }
}

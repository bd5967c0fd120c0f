/*
 * Wraps a LoginViewModel as a one-argument String callback, passing each email edit unchanged to
 * onEmailChange.
 */
package pe.velveno.paymentagent.ui.screens.access

// Bound reference to LoginViewModel::onEmailChange
internal class LoginScreenLoginScreenClosure2x2(private val viewModel: LoginViewModel) : Function1<String, Unit> {
    override fun invoke(email: String) {
        viewModel.onEmailChange(email)
    }
}

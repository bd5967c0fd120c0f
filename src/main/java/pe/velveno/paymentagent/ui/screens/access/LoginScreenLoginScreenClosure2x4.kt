/*
 * Wraps a LoginViewModel as a no-argument callback; each call invokes onTogglePasswordVisibility
 * exactly once.
 */
package pe.velveno.paymentagent.ui.screens.access

// Bound reference to LoginViewModel::onTogglePasswordVisibility
internal class LoginScreenLoginScreenClosure2x4(private val viewModel: LoginViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.onTogglePasswordVisibility()
    }
}

package pe.velveno.paymentagent.ui.screens.access

// Bound reference to LoginViewModel::onTogglePasswordVisibility
internal class LoginScreenLoginScreenClosure2x4(private val receiver: Any) : Function0<Unit> {
    override fun invoke() {
        (receiver as LoginViewModel).onTogglePasswordVisibility()
    }
}

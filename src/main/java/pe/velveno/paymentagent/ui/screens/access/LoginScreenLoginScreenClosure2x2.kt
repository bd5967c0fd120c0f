package pe.velveno.paymentagent.ui.screens.access

// Bound reference to LoginViewModel::onEmailChange
internal class LoginScreenLoginScreenClosure2x2(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as LoginViewModel).onEmailChange(p0)
    }
}

package pe.velveno.paymentagent.ui.screens.access

// Bound reference to LoginViewModel::onPasswordChange
internal class LoginScreenLoginScreenClosure2x3(private val receiver: Any) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as LoginViewModel).onPasswordChange(p0)
    }
}

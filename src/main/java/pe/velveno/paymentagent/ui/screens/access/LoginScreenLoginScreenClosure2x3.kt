package pe.velveno.paymentagent.ui.screens.access

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LoginViewModel::onPasswordChange
internal class LoginScreenLoginScreenClosure2x3(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        LoginViewModel::class.java,
        "onPasswordChange",
        "onPasswordChange(Ljava/lang/String;)V",
        0
    ),
    Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as LoginViewModel).onPasswordChange(p0)
    }
}

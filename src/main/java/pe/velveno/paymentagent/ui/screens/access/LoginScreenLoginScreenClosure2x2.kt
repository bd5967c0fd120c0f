package pe.velveno.paymentagent.ui.screens.access

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LoginViewModel::onEmailChange
internal class LoginScreenLoginScreenClosure2x2(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        LoginViewModel::class.java,
        "onEmailChange",
        "onEmailChange(Ljava/lang/String;)V",
        0
    ),
    Function1<String, Unit> {
    override fun invoke(p0: String) {
        (receiver as LoginViewModel).onEmailChange(p0)
    }
}

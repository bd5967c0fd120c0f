package pe.velveno.paymentagent.ui.screens.access

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LoginViewModel::onTogglePasswordVisibility
internal class LoginScreenLoginScreenClosure2x4(receiver: Any) :
    FunctionReferenceImpl(
        0,
        receiver,
        LoginViewModel::class.java,
        "onTogglePasswordVisibility",
        "onTogglePasswordVisibility()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (receiver as LoginViewModel).onTogglePasswordVisibility()
    }
}

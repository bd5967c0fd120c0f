/*
 * Forwards each email text change to the view model, which also clears any error.
 */
package pe.velveno.paymentagent.ui.screens.team

internal class InviteTeamScreenInviteTeamScreenClosure3x1x1(private val viewModel: InviteTeamViewModel) :
    Function1<String, Unit> {
    override fun invoke(email: String) {
        viewModel.setEmail(email)
    }
}

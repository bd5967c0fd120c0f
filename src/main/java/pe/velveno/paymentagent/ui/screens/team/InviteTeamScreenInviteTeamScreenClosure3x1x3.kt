/*
 * Passes the chosen role string to the view model, which also clears the error message.
 */
package pe.velveno.paymentagent.ui.screens.team

internal class InviteTeamScreenInviteTeamScreenClosure3x1x3(private val viewModel: InviteTeamViewModel) :
    Function1<String, Unit> {
    override fun invoke(role: String) {
        viewModel.setRole(role)
    }
}

/*
 * Passes each edited full name to the view model, which also clears any shown error.
 */
package pe.velveno.paymentagent.ui.screens.team

internal class InviteTeamScreenInviteTeamScreenClosure3x1x2(private val viewModel: InviteTeamViewModel) :
    Function1<String, Unit> {
    override fun invoke(fullName: String) {
        viewModel.setFullName(fullName)
    }
}

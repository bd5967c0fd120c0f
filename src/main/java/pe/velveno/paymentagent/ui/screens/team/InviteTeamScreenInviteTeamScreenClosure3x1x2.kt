package pe.velveno.paymentagent.ui.screens.team

internal class InviteTeamScreenInviteTeamScreenClosure3x1x2(private val viewModel: InviteTeamViewModel) :
    Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.setFullName(p1)
    }
}

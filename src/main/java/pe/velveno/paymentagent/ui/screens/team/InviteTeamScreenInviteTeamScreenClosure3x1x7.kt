/*
 * Replaces the state with defaults, dropping the link so the canSubmit check no longer blocks
 * another invite.
 */
package pe.velveno.paymentagent.ui.screens.team

internal class InviteTeamScreenInviteTeamScreenClosure3x1x7(private val viewModel: InviteTeamViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.inviteAnother()
    }
}

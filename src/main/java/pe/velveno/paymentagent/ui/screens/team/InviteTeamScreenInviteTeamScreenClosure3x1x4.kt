/*
 * Triggers submit, which returns at once unless the current state's canSubmit is true.
 */
package pe.velveno.paymentagent.ui.screens.team

internal class InviteTeamScreenInviteTeamScreenClosure3x1x4(private val viewModel: InviteTeamViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.submit()
    }
}

package pe.velveno.paymentagent.ui.screens.team

import pe.velveno.paymentagent.data.remote.dto.InvitationLinkResponse
import pe.velveno.paymentagent.data.repository.InviteRules

/**
 * Estado del flujo "Invitar miembro". Sin Android: validación vía [InviteRules].
 */
data class InviteTeamUiState(
    val email: String = "",
    val fullName: String = "",
    val role: String = InviteRules.ROLE_MEMBER,
    val isSubmitting: Boolean = false,
    val link: InvitationLinkResponse? = null,
    val errorMessage: String? = null,
) {
    /** Puede enviar: no hay envío en curso, aún no hay enlace y [InviteRules] acepta los campos. */
    val canSubmit: Boolean
        get() = !isSubmitting && link == null && InviteRules.canSubmit(email, fullName, role)
}

/*
 * Immutable account-screen snapshot; every field has a default, so AccountUiState() is not editing
 * and not busy.
 */
package pe.velveno.paymentagent.ui.screens.account

data class AccountUiState(
    val editing: AccountEdit? = null,
    val draft: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val showLogoutDialog: Boolean = false,
    val isSigningOut: Boolean = false,
    val capturesAs: String? = null,
)

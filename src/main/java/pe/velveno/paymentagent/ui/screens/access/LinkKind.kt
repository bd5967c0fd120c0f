package pe.velveno.paymentagent.ui.screens.access

/** Tipo de enlace con token: invitación de usuario o restablecimiento de contraseña. */
enum class LinkKind { INVITATION, PASSWORD_RESET }

package pe.velveno.paymentagent.ui.screens.account

/** Which account field is currently being edited. */
enum class AccountEdit { NAME, BUSINESS }

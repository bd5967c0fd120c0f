package pe.velveno.paymentagent.ui.screens.access

/** Datos del destino resueltos a partir del enlace. */
data class LinkPreview(
    val email: String,
    val fullName: String,
    val organizationName: String,
)

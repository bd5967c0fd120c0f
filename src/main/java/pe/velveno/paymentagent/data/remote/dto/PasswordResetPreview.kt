package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/** Respuesta de preview: email, nombre y empresa. */
@Serializable
data class PasswordResetPreview(
    val email: String,
    val full_name: String,
    val organization_name: String,
)

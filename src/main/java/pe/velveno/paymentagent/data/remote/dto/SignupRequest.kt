/*
 * Holds the signup fields as a serializable payload.
 */
package pe.velveno.paymentagent.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names serialize verbatim as keys, and device_fingerprint may be left null.
 */
@Serializable
data class SignupRequest(
    val email: String,
    val password: String,
    val full_name: String,
    val business_name: String,
    val device_fingerprint: String? = null,
)

/*
 * Models one organization-channel frame for kotlinx.serialization, keeping payload as raw JSON
 * until event_type decides its shape.
 */
package pe.velveno.paymentagent.speaker

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Property names match the JSON keys directly, and no field has a default, so a frame missing any
 * field fails to decode.
 */
@Serializable
data class OrgEventEnvelope(
    val type: String,
    val id: Long,
    val event_type: String,
    val organization_id: String,
    val payload: JsonObject,
    val created_at: String,
)

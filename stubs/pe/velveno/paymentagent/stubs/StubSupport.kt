// Doble de prueba del servidor VelveNo (solo para tests, nunca va dentro de la app):
// utilidades del doble — JSON sin clases, JWT HS256 con expiración real, fechas y un WAV mudo.
package pe.velveno.paymentagent.stubs

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/** Error HTTP de un endpoint: el doble lo responde como `{"detail": ...}`. */
internal class Http(val code: Int, val detail: Any?) : RuntimeException(detail.toString())

/** Convierte valores simples (String, número, Boolean, null, listas, mapas, JsonElement) a JSON. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })

/** Campo de texto (null si falta o es null). */
internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
internal fun JsonObject.d(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
internal fun JsonObject.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

/** Campo de texto obligatorio y no vacío; si no, 422 como la validación del servidor. */
internal fun JsonObject.need(k: String): String =
    s(k)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Http(422, "$k is required")

internal fun rnd(): String = UUID.randomUUID().toString().replace("-", "")
internal fun uuid(): String = UUID.randomUUID().toString()
internal fun iso(i: Instant): String = i.truncatedTo(ChronoUnit.MILLIS).toString()
internal fun money(x: Double): Double = Math.round(x * 100) / 100.0

/** Fecha de un filtro: ISO con offset (lo que manda la app) o solo fecha; [end] = fin de ese día. */
internal fun timeParam(s: String?, end: Boolean = false): Instant? {
    val v = s?.trim()?.replace(' ', '+')?.takeIf { it.isNotEmpty() } ?: return null
    runCatching { return OffsetDateTime.parse(v).toInstant() }
    runCatching { return Instant.parse(v) }
    val d = runCatching { LocalDate.parse(v) }.getOrNull() ?: throw Http(422, "invalid date: $s")
    val start = (if (end) d.plusDays(1) else d).atStartOfDay(ZoneOffset.UTC).toInstant()
    return if (end) start.minusNanos(1) else start
}

private val b64e = Base64.getUrlEncoder().withoutPadding()
internal fun b64(bytes: ByteArray): String = b64e.encodeToString(bytes)

/** Payload (sin verificar) de un token con forma JWT `a.b.c`; null si no lo es. */
internal fun jwtClaims(token: String): JsonObject? = token.split('.').takeIf { it.size == 3 }?.let {
    runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(it[1]))).jsonObject }.getOrNull()
}

/** JWT HS256 con `exp` en segundos (lo lee `UserSessionRules.jwtExpiresAtMillis`), firmado con una clave por servidor. */
internal class StubJwt {
    private val key = SecretKeySpec(Random.nextBytes(32), "HmacSHA256")
    private val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())

    private fun mac(s: String) = b64(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(s.toByteArray()))

    fun sign(claims: JsonObject): String {
        val body = "$header.${b64(claims.toString().toByteArray())}"
        return "$body.${mac(body)}"
    }

    /** Claims si la firma es nuestra y no venció; si no, null. */
    fun verify(token: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        val sig = mac("${parts[0]}.${parts[1]}")
        if (!MessageDigest.isEqual(sig.toByteArray(), parts[2].toByteArray())) return null
        val claims = jwtClaims(token) ?: return null
        val exp = (claims["exp"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return null
        return claims.takeIf { exp > Instant.now().epochSecond }
    }
}

/**
 * El sintetizador de voz no se reconstruye: un WAV válido (PCM 8 kHz, 8 bits, mono, silencio)
 * cuya duración crece con el texto es su suplente: 0,3 s + 60 ms por carácter.
 */
internal fun silentWav(text: String): ByteArray {
    val rate = 8000
    val n = rate * (300 + 60 * text.length) / 1000
    val b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(n)
    repeat(n) { b.put(0x80.toByte()) }
    return b.array()
}

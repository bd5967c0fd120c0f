/*
 * Pure helpers that derive session state from facts passed in by callers; nothing here reads or
 * writes storage. Token expiry comes from the JWT exp claim when present, otherwise from a fixed
 * lifetime.
 */
package pe.velveno.paymentagent.data.local

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Reglas de sesión del agente: tokens, expiración y modo del celular.
 */
internal object UserSessionRules {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    const val FALLBACK_ACCESS_LIFETIME_MILLIS: Long = 19 * 60 * 1000L

    fun hasUserSession(hasTokens: Boolean): Boolean = hasTokens

    /**
     * Example: the token expires at 100_030, now is 100_000, so 30_000 < 60_000 gives true. A
     * token that has already expired gives a negative difference and also returns true.
     */
    fun needsPreemptiveRefresh(
        accessExpiresAtMillis: Long,
        nowMillis: Long,
        marginMillis: Long = 60_000L,
    ): Boolean = accessExpiresAtMillis - nowMillis < marginMillis

    fun isSessionExpired(hasProfile: Boolean, hasTokens: Boolean): Boolean =
        hasProfile && !hasTokens

    /**
     * A stored mode always wins. Without one, a device token implies CAPTURE, and with neither the
     * result is null.
     */
    fun effectivePhoneMode(stored: PhoneMode?, hasDeviceToken: Boolean): PhoneMode? =
        when {
            stored != null -> stored
            hasDeviceToken -> PhoneMode.CAPTURE
            else -> null
        }

    fun accessExpiresAt(accessToken: String, nowMillis: Long): Long =
        jwtExpiresAtMillis(accessToken) ?: (nowMillis + FALLBACK_ACCESS_LIFETIME_MILLIS)

    /**
     * Takes the middle of exactly three dot-separated segments, pads it, URL-decodes it, parses it
     * as JSON and turns exp seconds into milliseconds. Any decode or parse failure, or a missing
     * exp, gives null, and accessExpiresAt then falls back to now plus 19 minutes.
     */
    fun jwtExpiresAtMillis(token: String): Long? {
        val segments = token.split('.')
        if (segments.size != 3) return null
        return runCatching {
            val payload = segments[1]
            val padded = payload.padBase64()
            val bytes = Base64.getUrlDecoder().decode(padded)
            val root = json.parseToJsonElement(String(bytes)).jsonObject
            root["exp"]?.jsonPrimitive?.longOrNull?.times(1000L)
        }.getOrNull()
    }

    /**
     * Example: a 22-character payload gives 22 % 4 = 2, so "==" is appended to reach 24.
     */
    private fun String.padBase64(): String {
        val mod = length % 4
        if (mod == 0) return this
        return this + "=".repeat(4 - mod)
    }
}

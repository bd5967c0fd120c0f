/*
 * Checks UserSessionRules: it reads an access token's expiry from the JWT exp claim or falls back
 * to a fixed lifetime, and it decides when a token is refreshed early.
 */
package pe.velveno.paymentagent.data

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pe.velveno.paymentagent.data.local.UserSessionRules

class UserSessionRulesTest {
    /**
     * Builds a three-part token whose middle part is the given JSON in unpadded base64url.
     */
    private fun jwt(payload: String) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".s"

    @Test
    fun theAccessExpiryComesFromTheJwtOrTheFallbackLifetime() {
        // exp is read in seconds and returned in milliseconds: 1,700,000,000 s becomes
        // 1,700,000,000,000 ms. A token that is not a JWT gets now plus the fallback lifetime, and
        // a payload without exp gives null.
        assertEquals(1_700_000_000_000L, UserSessionRules.accessExpiresAt(jwt("""{"exp":1700000000}"""), 0L))
        assertEquals(1_000L + UserSessionRules.FALLBACK_ACCESS_LIFETIME_MILLIS, UserSessionRules.accessExpiresAt("opaco", 1_000L))
        assertNull(UserSessionRules.jwtExpiresAtMillis(jwt("""{"sub":"u1"}""")))
    }

    @Test
    fun aTokenIsRefreshedAheadWithinTheMargin() {
        // 50 s before expiry counts as inside the refresh margin; 150 s before does not.
        assertTrue(UserSessionRules.needsPreemptiveRefresh(accessExpiresAtMillis = 100_000L, nowMillis = 50_000L))
        assertFalse(UserSessionRules.needsPreemptiveRefresh(accessExpiresAtMillis = 200_000L, nowMillis = 50_000L))
    }
}

/*
 * Checks that AppLinkParser turns invitation and password-reset links into AppLink values, whether
 * they use the app's own scheme or https on the host passed as the second argument. Anything else
 * parses to null.
 */
package pe.velveno.paymentagent.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppLinkParserTest {
    @Test
    fun readsBothLinkKindsInBothForms() {
        assertEquals(AppLink.Invitation("abc"), AppLinkParser.parse("velveno://invitacion/abc"))
        assertEquals(AppLink.PasswordReset("xyz"), AppLinkParser.parse("https://panel.example/restablecer/xyz", "panel.example"))
    }

    @Test
    fun refusesAForeignHostAndOtherShapes() {
        // A foreign host, an extra path segment or a scheme other than the two accepted ones each
        // give null.
        assertNull(AppLinkParser.parse("https://evil.example/invitacion/abc", "panel.example"))
        assertNull(AppLinkParser.parse("velveno://invitacion/abc/extra"))
        assertNull(AppLinkParser.parse("ftp://panel.example/invitacion/abc", "panel.example"))
    }
}

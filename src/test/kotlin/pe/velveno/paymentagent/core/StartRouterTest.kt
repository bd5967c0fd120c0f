/*
 * Pins the route StartRouter picks at launch and the route it picks after sign-in. Each case
 * copies a blank or a signed-in Inputs snapshot and changes only the fields that case depends on.
 */
package pe.velveno.paymentagent.core

import org.junit.Assert.assertEquals
import org.junit.Test
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.ui.navigation.NavRoutes

class StartRouterTest {
    private val fresh = StartRouter.Inputs(
        link = null, hasDeviceToken = false, hasUserTokens = false, hasProfile = false,
        role = null, phoneMode = null, onboardingSeen = false,
    )

    @Test
    fun startDecidesInTheOrderOfItsComment() {
        val signedIn = fresh.copy(onboardingSeen = true, hasProfile = true, hasUserTokens = true)
        // A pending link wins even over a full signed-in session.
        assertEquals(NavRoutes.invitation("t1"), StartRouter.start(signedIn.copy(link = AppLink.Invitation("t1"))))
        assertEquals("onboarding", StartRouter.start(fresh))
        assertEquals(NavRoutes.login(), StartRouter.start(fresh.copy(onboardingSeen = true)))
        // A device token leads to main even with onboarding still unseen, so it outranks the
        // onboarding check.
        assertEquals("main", StartRouter.start(fresh.copy(hasDeviceToken = true)))
        // A profile without user tokens goes to the expired-session route, even with a phone mode
        // already chosen.
        assertEquals(
            NavRoutes.sessionExpired(StartRouter.REASON_EXPIRED),
            StartRouter.start(signedIn.copy(hasUserTokens = false, phoneMode = PhoneMode.SPEAKER)),
        )
        // Signed in but with no phone mode yet, the user is asked for a phone role.
        assertEquals(NavRoutes.phoneRole(false), StartRouter.start(signedIn))
        assertEquals("main", StartRouter.start(signedIn.copy(phoneMode = PhoneMode.CAPTURE)))
    }

    @Test
    fun afterSignInPrefersTheDeviceTokenThenTheMemberRole() {
        val signedIn = fresh.copy(hasProfile = true, hasUserTokens = true)
        // With a device token the role does not matter: already_capturing wins over the member
        // route.
        assertEquals("first_run/already_capturing", StartRouter.afterSignIn(signedIn.copy(hasDeviceToken = true, role = "member")))
        assertEquals("first_run/ready_speaker", StartRouter.afterSignIn(signedIn.copy(role = StartRouter.ROLE_MEMBER)))
        assertEquals(NavRoutes.phoneRole(false), StartRouter.afterSignIn(signedIn.copy(role = "owner")))
        assertEquals("main", StartRouter.afterSignIn(signedIn.copy(role = "owner", phoneMode = PhoneMode.SPEAKER)))
    }
}

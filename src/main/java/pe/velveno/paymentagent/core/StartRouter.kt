package pe.velveno.paymentagent.core

import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.ui.navigation.NavRoutes

/**
 * The start destination as a pure function of state.
 *
 * Priority: an active deep link wins > (onboarding not seen AND no device token AND no profile) →
 * onboarding > neither profile nor device token → login > device token without a profile → main >
 * profile without user tokens on a speaker phone → SessionExpired(expired) > profile with user
 * tokens AND no phone mode → [afterSignIn] > main.
 */
object StartRouter {
    /** Role of a member account — leads to the ready speaker screen. */
    const val ROLE_MEMBER = "member"

    /** `NavRoutes.sessionExpired` reason for a disabled account. */
    const val REASON_DISABLED = "disabled"

    /** `NavRoutes.sessionExpired` reason for an expired user session. */
    const val REASON_EXPIRED = "expired"

    data class Inputs(
        val link: AppLink?,
        val hasDeviceToken: Boolean,
        /** A user token session is still held. */
        val hasUserTokens: Boolean,
        /** A user profile is stored. */
        val hasProfile: Boolean,
        /** The account role cached with the profile, if any. */
        val role: String?,
        /** null = the phone role has not been chosen yet on this device. */
        val phoneMode: PhoneMode?,
        /** Onboarding has ever been shown on this device. */
        val onboardingSeen: Boolean,
    )

    /**
     * Branches are checked top to bottom and the first match wins, so reordering them changes the
     * route.
     */
    fun start(inputs: Inputs): String = when {
        inputs.link != null -> linkRoute(inputs.link)
        !inputs.onboardingSeen && !inputs.hasDeviceToken && !inputs.hasProfile -> "onboarding"
        !inputs.hasProfile && !inputs.hasDeviceToken -> NavRoutes.login()
        // A device token without a profile goes straight to main.
        !inputs.hasProfile -> "main"
        /**
         * Reached only with a stored profile; without user tokens, only speaker phones go to
         * SessionExpired and other modes fall through to main.
         */
        !inputs.hasUserTokens && inputs.phoneMode == PhoneMode.SPEAKER -> NavRoutes.sessionExpired(REASON_EXPIRED)
        // User tokens restored without the phone role: continue as after a sign-in.
        inputs.hasUserTokens && inputs.phoneMode == null -> afterSignIn(inputs)
        else -> "main"
    }

    /**
     * From start this is reached only with user tokens and no phone mode, so a non-member without
     * a device token gets the role choice.
     */
    fun afterSignIn(inputs: Inputs): String = when {
        // The device token is checked before the role, so a capturing device never reaches the
        // member ready screen.
        inputs.hasDeviceToken -> "first_run/already_capturing"
        inputs.role == ROLE_MEMBER -> "first_run/ready_speaker"
        // No phone role yet → the role choice itself.
        inputs.phoneMode == null -> NavRoutes.phoneRole(false)
        else -> "main"
    }

    /** Stopping a member phone sends it back to its ready screen; any other phone reopens the
     * role choice. */
    fun afterStopCapturing(role: String?): String =
        if (role == ROLE_MEMBER) "first_run/ready_speaker" else NavRoutes.phoneRole(false)

    /**
     * With no else branch, every new AppLink subtype must get a case here.
     */
    fun linkRoute(link: AppLink): String = when (link) {
        is AppLink.PasswordReset -> NavRoutes.resetPassword(link.token)
        is AppLink.Invitation -> NavRoutes.invitation(link.token)
    }
}

/*
 * Shows the speaker-mode onboarding end screen with the host's home and printer callbacks, and on
 * entry switches the phone to speaker mode through `enterSpeakerMode` when the stored mode
 * differs.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import pe.velveno.paymentagent.data.local.PhoneMode
import pe.velveno.paymentagent.data.local.UserSessionStore
import pe.velveno.paymentagent.ui.screens.firstrun.ReadySpeakerScreen

/**
 * Pantalla final del onboarding en modo speaker. Al entrar fuerza `phone_mode=SPEAKER` si el teléfono
 * estaba en otro modo.
 */
internal class VelveNoNavHostVelveNoNavHostClosure5x1x3x9(
    private val goHome: () -> Unit,
    private val goToPrinterSettings: () -> Unit,
    private val userSessionStore: UserSessionStore,
    private val enterSpeakerMode: () -> Unit,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keyed on `Unit`, the effect runs once when this entry enters composition, not on each
        // recomposition; leaving the entry cancels it.
        LaunchedEffect(Unit) {
            if (userSessionStore.getPhoneMode() != PhoneMode.SPEAKER) {
                // Skipped when the mode is already SPEAKER, so repeat visits don't call the host
                // again.
                enterSpeakerMode()
            }
        }
        ReadySpeakerScreen(
            onGoHome = goHome,
            onGoToPrinterSettings = goToPrinterSettings,
        )
    }
}

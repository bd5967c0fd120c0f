/*
 * Supplies status colors for the UI, each read through a composable getter that returns a light or
 * dark variant. The getter tests the current MaterialTheme surface on every read, so the result
 * follows whatever color scheme is in effect. The matched and unmatched getters delegate to the
 * active and inactive getters, so they always resolve to the same colors. The getters can only be
 * read during composition.
 */
package pe.velveno.paymentagent.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Each semantic has a foreground shade and a container shade, and each of those comes in a light
 * and a dark variant.
 */
object StatusColors {
    // Positive semantic (matched, active) — green
    private val positive = Color(0xFF2E7D32)
    private val positiveDark = Color(0xFF7BD389)
    private val positiveContainer = Color(0xFFC8F5C8)
    private val positiveContainerDark = Color(0xFF1B4620)

    // Neutral semantic (inactive, unmatched) — gray
    private val neutral = Color(0xFF5F6A67)
    private val neutralDark = Color(0xFFB3BEBA)
    private val neutralContainer = Color(0xFFDCE4E1)
    private val neutralContainerDark = Color(0xFF333B39)

    // Negative semantic (revoked) — red
    private val negative = Color(0xFFBA1A1A)
    private val negativeDark = Color(0xFFFFB4AB)
    private val negativeContainer = Color(0xFFFFDAD6)
    private val negativeContainerDark = Color(0xFF5C1512)

    // Warning semantic (ambiguous) — amber
    private val warning = Color(0xFF8A5D00)
    private val warningDark = Color(0xFFFFD08A)
    private val warningContainer = Color(0xFFFFDDA6)
    private val warningContainerDark = Color(0xFF4A3300)

    /**
     * Surface luminance runs from 0 to 1. A surface at 0.1 counts as dark and one at 0.9 counts as
     * light.
     */
    @Composable
    private fun isDark(): Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    /**
     * This getter calls isDark() on every read, so nothing is cached across theme changes.
     */
    val activeGreen: Color
        @Composable get() = if (isDark()) positiveDark else positive

    val activeGreenContainer: Color
        @Composable get() = if (isDark()) positiveContainerDark else positiveContainer

    val inactiveGray: Color
        @Composable get() = if (isDark()) neutralDark else neutral

    val inactiveGrayContainer: Color
        @Composable get() = if (isDark()) neutralContainerDark else neutralContainer

    val revokedRed: Color
        @Composable get() = if (isDark()) negativeDark else negative

    val revokedRedContainer: Color
        @Composable get() = if (isDark()) negativeContainerDark else negativeContainer

    /**
     * Because this is an alias, editing the positive shades also changes the matched colors.
     */
    val matchedGreen: Color
        @Composable get() = activeGreen

    val matchedGreenContainer: Color
        @Composable get() = activeGreenContainer

    val unmatchedGray: Color
        @Composable get() = inactiveGray

    val unmatchedGrayContainer: Color
        @Composable get() = inactiveGrayContainer

    val ambiguousAmber: Color
        @Composable get() = if (isDark()) warningDark else warning

    val ambiguousAmberContainer: Color
        @Composable get() = if (isDark()) warningContainerDark else warningContainer
}

package pe.velveno.paymentagent.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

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

    @Composable
    private fun isDark(): Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    @Composable
    fun getActiveGreen(): Color = if (isDark()) positiveDark else positive

    @Composable
    fun getActiveGreenContainer(): Color = if (isDark()) positiveContainerDark else positiveContainer

    @Composable
    fun getInactiveGray(): Color = if (isDark()) neutralDark else neutral

    @Composable
    fun getInactiveGrayContainer(): Color = if (isDark()) neutralContainerDark else neutralContainer

    @Composable
    fun getRevokedRed(): Color = if (isDark()) negativeDark else negative

    @Composable
    fun getRevokedRedContainer(): Color = if (isDark()) negativeContainerDark else negativeContainer

    @Composable
    fun getMatchedGreen(): Color = getActiveGreen()

    @Composable
    fun getMatchedGreenContainer(): Color = getActiveGreenContainer()

    @Composable
    fun getUnmatchedGray(): Color = getInactiveGray()

    @Composable
    fun getUnmatchedGrayContainer(): Color = getInactiveGrayContainer()

    @Composable
    fun getAmbiguousAmber(): Color = if (isDark()) warningDark else warning

    @Composable
    fun getAmbiguousAmberContainer(): Color = if (isDark()) warningContainerDark else warningContainer
}

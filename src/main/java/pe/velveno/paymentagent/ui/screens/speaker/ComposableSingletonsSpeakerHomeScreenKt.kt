/*
 * Keeps one fixed LazyItemScope block as an object field, so the list reuses a single lambda
 * instance for its banner item. The INFO-tone banner shows a muted-speaker icon and says that
 * voice is off and only the chime will sound.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.runtime.Composable
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone

object `ComposableSingletons$SpeakerHomeScreenKt` {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        InfoBanner(
            StatusTone.INFO,
            Icons.AutoMirrored.Filled.VolumeOff,
            "Voz desactivada por la organización — solo sonará el timbre. La activa el propietario desde el panel."
        )
    }
}

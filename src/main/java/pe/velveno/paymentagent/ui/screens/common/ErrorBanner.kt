package pe.velveno.paymentagent.ui.screens.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone

/** Banner de error en línea: un [InfoBanner] de tono negativo con el mensaje. */
@Composable
fun ErrorBanner(message: String, modifier: Modifier = Modifier) {
    InfoBanner(StatusTone.NEGATIVE, Icons.Outlined.ErrorOutline, title = message, modifier = modifier)
}

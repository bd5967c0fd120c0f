package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Primer uso terminado en un teléfono que cobra. */
@Composable
fun ReadyCaptureScreen(
    onGoHome: () -> Unit,
    onGoToPrinterSettings: () -> Unit,
    onInviteTeam: (() -> Unit)?,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("¡Listo! Este teléfono ya cobra", style = MaterialTheme.typography.headlineSmall)
        Text("Cada pago que llegue a tus billeteras se reportará y se anunciará. Deja la app instalada y el teléfono con batería.")
        Button(onClick = onGoHome, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsReadyCaptureScreen.`lambda-1`)
        OutlinedButton(
            onClick = onGoToPrinterSettings,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsReadyCaptureScreen.`lambda-2`,
        )
        if (onInviteTeam != null) {
            OutlinedButton(
                onClick = onInviteTeam,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsReadyCaptureScreen.`lambda-3`,
            )
        }
    }
}

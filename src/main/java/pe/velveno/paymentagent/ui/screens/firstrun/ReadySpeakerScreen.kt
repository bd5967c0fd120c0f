package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Primer uso terminado en un teléfono altavoz. */
@Composable
fun ReadySpeakerScreen(
    onGoHome: () -> Unit,
    onGoToPrinterSettings: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("¡Listo! Este teléfono anunciará los pagos", style = MaterialTheme.typography.headlineSmall)
        Text("Cada pago de tu negocio se anunciará por voz aquí, aunque lo cobre otro teléfono.")
        ListItem(
            headlineContent = { Text("Imprimir recibos") },
            supportingContent = { Text("Configura una impresora Bluetooth (opcional)") },
            trailingContent = ComposableSingletonsReadySpeakerScreen.`lambda-1`,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onGoToPrinterSettings),
        )
        Button(onClick = onGoHome, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsReadySpeakerScreen.`lambda-2`)
    }
}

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

/** El emparejamiento se rechazó porque la organización no tiene suscripción activa. */
@Composable
fun SubscriptionBlockedScreen(
    state: String,
    isOwner: Boolean,
    onPaySubscription: () -> Unit,
    onRetryOperatorAccess: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(FirstRunRules.blockedTitle(state), style = MaterialTheme.typography.headlineSmall)
        if (isOwner) {
            Text("Para que este teléfono cobre, activa la suscripción. Mientras tanto puede anunciar los pagos como altavoz.")
            Button(
                onClick = onPaySubscription,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsSubscriptionBlockedScreen.`lambda-1`,
            )
            OutlinedButton(
                onClick = onRetryOperatorAccess,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsSubscriptionBlockedScreen.`lambda-2`,
            )
        } else {
            Text("Pídele al propietario que active la suscripción. Mientras tanto este teléfono puede anunciar los pagos como altavoz.")
            Button(
                onClick = onRetryOperatorAccess,
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsSubscriptionBlockedScreen.`lambda-3`,
            )
        }
    }
}

package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Páginas de la presentación: título y texto. */
private val ONBOARDING_PAGES = listOf(
    "Cobra y entérate al instante" to
        "El teléfono que cobra lee las notificaciones de pago de Yape, Plin y otras billeteras y las reporta a tu negocio.",
    "Un altavoz para tu caja" to
        "Otro teléfono puede anunciar por voz cada pago de tu negocio e imprimir su recibo, aunque lo cobre otro teléfono.",
    "Todo tu negocio en un lugar" to
        "Revisa los pagos del día, el historial y tu suscripción desde la app o el panel web.",
)

/** Presentación del primer ingreso; la rueda abre la URL del servidor. */
@Composable
fun OnboardingScreen(
    onComplete: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val pagerState = rememberPagerState { ONBOARDING_PAGES.size }
    val scope = rememberCoroutineScope()
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
    ) {
        Row(Modifier.fillMaxWidth()) {
            Spacer(Modifier.weight(1f))
            IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, contentDescription = "URL del servidor") }
        }
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
            Column(verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
                Text(ONBOARDING_PAGES[page].first, style = MaterialTheme.typography.headlineMedium)
                Text(ONBOARDING_PAGES[page].second, style = MaterialTheme.typography.bodyLarge)
            }
        }
        val last = pagerState.currentPage == ONBOARDING_PAGES.lastIndex
        Button(
            onClick = {
                if (last) onComplete() else scope.launch(block = OnboardingScreenOnboardingScreenClosure2x3x2x1(pagerState))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (last) "Empezar" else "Siguiente") }
    }
}

package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import pe.velveno.paymentagent.core.AppContainer

/**
 * Pantalla que se muestra cuando la sesión terminó. Dos mensajes posibles, mismo render:
 * [reason] = "disabled" (acceso desactivado) o cualquier otro valor (sesión vencida).
 *
 *  - Vencida: el perfil sigue en `UserSessionStore`, así que "Ir a Ingresar" lleva el correo
 *    ya cargado y se le recuerda al operador que sólo falta la contraseña.
 *
 *  - Acceso desactivado: se nombra el negocio del que dejó de tener acceso, si se conoce.
 */
@Composable
fun SessionExpiredScreen(reason: String, onGoToLogin: (String?) -> Unit) {
    // El store se toma del contenedor una sola vez.
    val userSessionStore = remember { AppContainer.get().apiClientFactory.userSessionStore }
    // Collected as state, so a profile written or cleared while this screen is shown updates the
    // email and business name. With no profile, both are null.
    val profile = userSessionStore.snapshot.collectAsState().value.profile
    // Correo del perfil guardado, para prellenar Ingresar.
    val email = profile?.email?.takeIf { it.isNotBlank() }
    // Nombre del negocio para el mensaje de acceso desactivado.
    val organizationName = profile?.organizationName?.takeIf { it.isNotBlank() }
    // This is an exact, case-sensitive match. Any other reason, "Disabled" included, shows the
    // expired-session copy.
    val disabledAccount = reason == "disabled"
    AccessPage(centered = true) {
        // Decorative: contentDescription is null, so screen readers skip the icon and the title
        // carries the meaning.
        Icon(
            imageVector = Icons.Outlined.Lock,
            contentDescription = null,
            modifier = Modifier.size(56.dp).align(Alignment.CenterHorizontally),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text =
                if (disabledAccount) {
                    "Tu cuenta ya no tiene acceso a ${organizationName ?: "tu negocio"}"
                } else {
                    "Tu sesión venció"
                },
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text =
                if (disabledAccount) {
                    "Si crees que es un error, habla con el propietario."
                } else {
                    "Ingresa de nuevo para seguir escuchando los pagos."
                },
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        // The email is passed for both reasons. It is null when there is no profile or the stored
        // email is blank.
        PrimaryPillButton("Ir a Ingresar", { onGoToLogin(email) })
        // Shown only for an expired session with a known email. A disabled account gets no
        // password hint.
        if (!disabledAccount && email != null) {
            Text(
                text = "$email — solo te pedimos la contraseña.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/*
 * Renders the forgot-password help page inside AccessPage and turns a pasted panel link into an
 * in-app deep link. Two saveable state values drive the screen. The text field writes pastedLink
 * and clears linkError. openLink, reached from the button or the keyboard's Go action, reads
 * pastedLink, sets linkError when it fails and clears it when it succeeds. The error banner shows
 * above the field only while linkError is non-null, so any edit hides it again.
 */
package pe.velveno.paymentagent.ui.screens.access

import pe.velveno.paymentagent.BuildConfig
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.core.AppLink
import pe.velveno.paymentagent.core.AppLinkParser
import pe.velveno.paymentagent.ui.components.InfoBanner
import pe.velveno.paymentagent.ui.components.StatusTone
import pe.velveno.paymentagent.ui.screens.common.ErrorBanner

/**
 * Copy for a pasted link we don't recognise.
 */
private const val LINK_NOT_RECOGNISED =
    "No reconocemos ese enlace. Debe ser el que te mandaron desde el panel web de tu negocio."

/**
 * Explains how to get a password reset link from the panel, and lets the operator paste one.
 * A pasted link is parsed with `AppLinkParser`, rebuilt as its `velveno://` counterpart and
 * started into this same app; the plain `http(s)` link itself is never started.
 */
@Composable
fun ForgotPasswordScreen(
    onBack: () -> Unit,
) {
    // Read during composition so that openLink, a local function, can later use it to set the
    // package and start the activity.
    val context = LocalContext.current

    // Saveable, so a pasted link and its error message survive rotation or recreation of the
    // activity.
    var pastedLink by rememberSaveable { mutableStateOf("") }
    var linkError by rememberSaveable { mutableStateOf<String?>(null) }

    // Runs only from user actions, never during composition, and both callers first require a
    // non-blank pastedLink.
    fun openLink() {
        // The pasted text goes in exactly as typed, without trimming, and a null result is the
        // only rejection path here.
        val link = AppLinkParser.parse(pastedLink, BuildConfig.PANEL_HOST)
        if (link == null) {
            // The operator needs to know it wasn't opened.
            linkError = LINK_NOT_RECOGNISED
            return
        }
        val counterpart = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("velveno://${link.pathSegment()}/${link.token}"),
        )
        // Restricted to this app's own package.
        counterpart.setPackage(context.packageName)
        // If the target activity is already on top of the task, it receives this intent in place
        // instead of a second copy being stacked.
        counterpart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        try {
            context.startActivity(counterpart)
            // Cleared only after startActivity returns, so a stale error from an earlier attempt
            // does not linger after a successful open.
            linkError = null
        } catch (_: ActivityNotFoundException) {
            // Thrown when no activity in this package accepts the velveno URI. The screen stays
            // where it is and shows this message instead.
            linkError = "No se pudo abrir el enlace en este teléfono."
        }
    }

    AccessPage(onBack = onBack) {
        Text(
            "¿Olvidaste tu contraseña?",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Pídele al propietario o a un administrador de tu negocio que genere un enlace para " +
                "restablecerla desde Usuarios, en el panel web. Te llegará por WhatsApp y, al " +
                "abrirlo, esta app se abrirá lista para que crees tu nueva contraseña.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "El enlace se usa una sola vez y vence a las 24 horas.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(16.dp))
        InfoBanner(
            tone = StatusTone.INFO,
            icon = Icons.Outlined.Info,
            title = "¿No tenías la app instalada cuando lo abriste? Vuelve a abrir el enlace " +
                "ahora: funciona igual.",
        )

        Spacer(Modifier.height(28.dp))
        Text(
            "¿Ya tienes el enlace?",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "Si lo copiaste o se abrió en el navegador, pégalo aquí.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))
        // Shown above the field whenever it is set, and typing a single character clears it
        // through onValueChange.
        linkError?.let {
            ErrorBanner(it)
            Spacer(Modifier.height(12.dp))
        }
        // onGo repeats the button's non-blank check, because the keyboard action is not tied to
        // the button's enabled state.
        OutlinedTextField(
            value = pastedLink,
            onValueChange = { pastedLink = it; linkError = null },
            label = { Text("Enlace de restablecimiento") },
            placeholder = { Text("Pega el enlace aquí") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(
                onGo = { if (pastedLink.isNotBlank()) openLink() },
            ),
        )
        Spacer(Modifier.height(16.dp))
        // Disabled for empty or whitespace-only input, so openLink is never called with a blank
        // string from here.
        PrimaryPillButton(
            text = "Abrir enlace",
            onClick = { openLink() },
            enabled = pastedLink.isNotBlank(),
        )
    }
}

/** The `velveno://` path segment for each kind of app link. */
private fun AppLink.pathSegment(): String = when (this) {
    is AppLink.Invitation -> "invitacion"
    is AppLink.PasswordReset -> "restablecer"
}

package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pe.velveno.paymentagent.R
import pe.velveno.paymentagent.data.repository.PlatformSettingsRepository

/**
 * Página de las pantallas de acceso: pantalla completa con scroll y 24 dp de margen. Arriba,
 * "Volver" si hay [onBack] y el engranaje de la URL del servidor si [showSettings].
 * Aplica los insets del sistema y del teclado (el host no le pasa su padding).
 */
@Composable
fun AccessPage(
    onBack: (() -> Unit)? = null,
    onOpenSettings: (() -> Unit)? = null,
    showSettings: Boolean = onOpenSettings != null,
    centered: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters. The insets and IME padding sit outside the scroll, so the scrollable
    // area shrinks above the keyboard. The 24 dp padding sits inside the scroll, so it scrolls
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = if (centered) Arrangement.Center else Arrangement.Top,
    ) {
        // The top row and its 8 dp gap are added only when there is a back button or a gear to
        // show.
        if (onBack != null || showSettings) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    IconButton(onClick = onBack, content = ComposableSingletonsAccessScaffold.`lambda-1`)
                }
                // The weighted spacer keeps the gear at the end even when there is no back button.
                Spacer(Modifier.weight(1f))
                // The gear needs both the flag and a callback; `showSettings = true` without
                // `onOpenSettings` still draws no gear.
                if (showSettings && onOpenSettings != null) {
                    IconButton(onClick = onOpenSettings, content = ComposableSingletonsAccessScaffold.`lambda-2`)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        content()
    }
}

/** Nombre y lema de la plataforma (de `platform-settings`; sin datos, el nombre de la app). */
@Composable
fun AccessBrandHeader(modifier: Modifier = Modifier) {
    // `collectAsState` recomposes the header when platform settings arrive. A null value or a
    // blank name falls back to the `app_name` resource.
    val settings by PlatformSettingsRepository.state.collectAsState()
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            settings?.app_name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        // A missing or blank slogan adds no Text at all, so no empty line is left under the name.
        settings?.slogan?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Single-line email input. The IME key is Next rather than Done, so this field does not end the
 * form.
 */
@Composable
fun EmailField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text("Correo") },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
    )
}

/**
 * Password input with a show/hide toggle in the trailing icon. `imeAction` and `onImeAction` let
 * the last field of a form submit it. Supporting text appears only when non-null.
 */
@Composable
fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    visible: Boolean,
    onToggleVisibility: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    supportingText: String? = null,
    isError: Boolean = false,
    imeAction: ImeAction = ImeAction.Done,
    onImeAction: () -> Unit = {},
) {
    // `KeyboardActions(onAny)` runs `onImeAction` for whichever IME action is pressed, not only
    // Done.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        isError = isError,
        supportingText = supportingText?.let { { Text(it) } },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { IconButton(onClick = onToggleVisibility) { AccessScaffoldPasswordFieldClosure5x1(visible)() } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
    )
}

/** Botón principal de ancho completo en forma de píldora; con [loading] muestra un spinner. */
@Composable
fun PrimaryPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // Disabled while loading, so a second tap cannot fire `onClick` while the spinner shows.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = CircleShape,
    ) {
        // The fixed 52 dp height keeps the button the same size when the label is swapped for the
        // 20 dp spinner.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}

/**
 * Two dividers with equal weight keep the "o" centred whatever the row width.
 */
@Composable
fun OrDivider() {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f))
        Text(
            "o",
            modifier = Modifier.padding(horizontal = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(Modifier.weight(1f))
    }
}

/**
 * Same size, shape and loading rule as PrimaryPillButton, but outlined: it is disabled while
 * loading.
 */
@Composable
fun GoogleButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = CircleShape,
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text("Continuar con Google")
        }
    }
}

/** Correo de la cuenta, solo lectura (viene del enlace). */
@Composable
fun ReadOnlyAccountField(value: String, modifier: Modifier = Modifier) {
    // `readOnly` is set and `onValueChange` ignores input, so the field only ever shows the value
    // passed in.
    OutlinedTextField(
        value = value,
        onValueChange = {},
        readOnly = true,
        label = { Text("Correo") },
        singleLine = true,
        trailingIcon = ComposableSingletonsAccessScaffold.`lambda-3`,
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
    )
}

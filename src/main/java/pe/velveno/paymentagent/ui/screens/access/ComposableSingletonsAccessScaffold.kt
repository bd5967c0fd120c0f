/*
 * Keeps three ready-made icon composables for the access scaffold: a back arrow, a settings gear
 * and a lock. Because they are vals of an object, each lambda is created once and shared by every
 * caller.
 */
package pe.velveno.paymentagent.ui.screens.access

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Shared icon lambdas for the access scaffold.
object ComposableSingletonsAccessScaffold {
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Settings, contentDescription = "URL del servidor")
    }

    /**
     * Only this icon sets a tint, which it reads from the current MaterialTheme onSurfaceVariant
     * color when it is composed.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Outlined.Lock, contentDescription = "Solo lectura", tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

package pe.velveno.paymentagent.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Pestañas de la barra inferior del grafo `main`. */
enum class MainTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
) {
    HOME("home", "Inicio", Icons.Outlined.Home, Icons.Filled.Home),
    HISTORY("history", "Historial", Icons.Outlined.History, Icons.Filled.History),
    SETTINGS("settings", "Ajustes", Icons.Outlined.Settings, Icons.Filled.Settings),
}

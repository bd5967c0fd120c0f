/*
 * Draws one bottom-bar item per MainTab entry in the given row scope. A tab is highlighted when
 * its route appears in the current destination's hierarchy, and tapping a tab navigates to it
 * through the shared NavHostController.
 */
package pe.velveno.paymentagent.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController

internal class VelveNoNavHostVelveNoNavHostClosure3x1(
  private val currentDestination: NavDestination?,
  private val navController: NavHostController,
) : @Composable (RowScope) -> Unit {

  @Composable
  override fun invoke(rowScope: RowScope) {
    MainTab.entries.forEach { tab ->
      // A tab is selected when any destination in the current hierarchy has its route.
      val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
      rowScope.NavigationBarItem(
        icon = {
          Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = null)
        },
        label = { Text(tab.label) },
        selected = selected,
        onClick = {
          navController.navigate(tab.route) {
            // Popping up to "main" with saveState keeps the state of the tab being left.
            // launchSingleTop avoids stacking a second copy of a tab that is already on top, and
            // restoreState brings back the saved stack of the tab being opened.
            popUpTo("main") { saveState = true }
            launchSingleTop = true
            restoreState = true
          }
        },
      )
    }
  }
}

/*
 * Keeps fixed composable content blocks as fields of one object, so every caller reuses the same
 * lambda instance. The blocks supply short Spanish labels, small filter-chip icons and RowScope
 * content with icons and text.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$OrgHistoryScreenKt` {
    internal val lambda_1: @Composable () -> Unit = {
        Text("Todas")
    }

    /**
     * The icon is decorative, since a null content description keeps it out of accessibility
     * announcements. FilterChipDefaults.IconSize gives it the standard chip icon size.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            Icons.Filled.CalendarMonth,
            contentDescription = null,
            modifier = Modifier.size(FilterChipDefaults.IconSize)
        )
    }

    /**
     * Uses the same size as the calendar icon, so both chip icons line up.
     */
    internal val lambda_3: @Composable () -> Unit = {
        Icon(
            Icons.Filled.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(FilterChipDefaults.IconSize)
        )
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text("Todos")
    }

    /**
     * The RowScope receiver lets this block fill a row slot. The 6 dp spacer separates the 18 dp
     * icon from the label.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Ver todo el negocio en panel web")
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text("Aceptar")
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }
}

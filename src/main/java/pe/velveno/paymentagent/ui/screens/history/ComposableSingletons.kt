/*
 * Keeps fixed composable content for the history screen as single shared lambda instances, which
 * callers can pass repeatedly without building new ones. The entries are chip labels, a chip icon
 * and button contents. Those typed with a RowScope receiver can only be used inside row-based
 * slots such as a button's content.
 */
package pe.velveno.paymentagent.ui.screens.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
	internal object HistoryScreenKt {
		internal val lambda_1: @Composable () -> Unit = {
			Text(text = "Todas")
		}

		/**
		 * Sized with FilterChipDefaults.IconSize so it matches the standard icon slot of a filter
		 * chip.
		 */
		internal val lambda_2: @Composable () -> Unit = {
			Icon(
				imageVector = Icons.Filled.CalendarMonth,
				contentDescription = null,
				modifier = Modifier.size(FilterChipDefaults.IconSize),
			)
		}

		/**
		 * The icon has no content description because the text beside it already names the action.
		 */
		internal val lambda_3: @Composable RowScope.() -> Unit = {
			Icon(
				imageVector = Icons.AutoMirrored.Filled.OpenInNew,
				contentDescription = null,
				modifier = Modifier.size(18.dp),
			)
			Spacer(modifier = Modifier.width(6.dp))
			Text("Ver todo el negocio en panel web")
		}

		internal val lambda_4: @Composable RowScope.() -> Unit = {
			Text(text = "Aceptar")
		}

		internal val lambda_5: @Composable RowScope.() -> Unit = {
			Text(text = "Cancelar")
		}
	}
}

/*
 * Invite-team button content: an 18 dp group-add icon followed by fixed Spanish text 8 dp to its
 * right.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * With a null content description, accessibility services skip the icon and read only the text
 * beside it.
 */
internal val readyCaptureInviteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.GroupAdd, contentDescription = null, modifier = Modifier.size(18.dp))
    Text(text = "Invita a tu equipo", modifier = Modifier.padding(start = 8.dp))
}

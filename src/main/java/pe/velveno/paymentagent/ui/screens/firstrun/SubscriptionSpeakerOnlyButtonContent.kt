/*
 * Speaker-only entry button content; its fixed text adds one word to the plain speaker label.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val subscriptionSpeakerOnlyButtonContent: @Composable RowScope.() -> Unit = {
    Text("Entrar solo como altavoz")
}

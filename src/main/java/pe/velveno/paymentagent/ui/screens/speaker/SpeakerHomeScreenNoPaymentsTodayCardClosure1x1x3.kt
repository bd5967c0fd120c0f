/*
 * Draws the inside of the speaker-test button row. A progress spinner or a speaker icon is chosen
 * from a captured MutableState flag, and a fixed label always follows it.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Button content: a spinner while the test runs, the speaker icon otherwise. */
internal class SpeakerHomeScreenNoPaymentsTodayCardClosure1x1x3(private val testing: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Reading testing.value here subscribes this composable to the state, so the row redraws
        // whenever the flag changes.
        if (testing.value) {
            // The spinner is 18dp, the same size as the icon in the other branch, so the label
            // keeps its position when the flag flips.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp);
        } else {
            Icon(Icons.AutoMirrored.Filled.VolumeUp, null, modifier = Modifier.size(18.dp));
        }
        // The label sits outside the if/else with an 8dp start gap, so it shows in both states.
        Text("Probar el altavoz", modifier = Modifier.padding(start = 8.dp));
    }
}

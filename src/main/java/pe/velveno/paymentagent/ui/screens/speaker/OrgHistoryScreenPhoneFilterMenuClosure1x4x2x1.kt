package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Texto de un celular en el menú de filtro.
 */
internal class OrgHistoryScreenPhoneFilterMenuClosure1x4x2x1(
    private val phone: OrgPhoneChip,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Only the chip's label is shown, with the default text style.
        Text(
            text = phone.label,
        )
    }
}

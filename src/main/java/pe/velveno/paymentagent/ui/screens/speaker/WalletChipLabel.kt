package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.Composer

// Captura (wallet).
internal class WalletChipLabel(private val wallet: OrgWalletChip) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        val currentComposer = p1
        val key = p2
        if ((key and 0xB) == 0x2 && currentComposer.skipping) {
            currentComposer.skipToGroupEnd()
        } else {
            val text = wallet.label
            val p2 = null
            val p3 = 0L
            val p4 = 0L
            val p5 = null
            val p6 = null
            val p7 = null
            val p8 = 0L
            val p9 = null
            val p10 = null
            val p11 = 0L
            val p12 = 0
            val p13 = false
            val p14 = 0
            val p15 = 0
            val p16 = null
            val p17 = null
            Text__4IGK_g(
                text = text,
                modifier = p2,
                color = p3,
                fontSize = p4,
                fontStyle = p5,
                fontWeight = p6,
                fontFamily = p7,
                letterSpacing = p8,
                textDecoration = p9,
                textAlign = p10,
                lineHeight = p11,
                overflow = p12,
                softWrap = p13,
                maxLines = p14,
                minLines = p15,
                onTextLayout = p16,
                style = p17,
                currentComposer,
                0,
                0,
                0x1FFFE,
            )
        }
    }
}

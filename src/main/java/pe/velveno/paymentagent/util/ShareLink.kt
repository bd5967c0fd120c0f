/*
 * Opens a system share chooser for plain text, and logs a warning instead of throwing when no
 * activity can be started.
 */
package pe.velveno.paymentagent.util

import android.content.Context
import android.content.Intent
import android.util.Log

object ShareLink {
    fun share(context: Context, text: String, chooserTitle: String = "Compartir invitación") {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(intent, chooserTitle).apply {
            // NEW_TASK lets the chooser start from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(chooser) }.onFailure { error ->
            Log.w("ShareLink", "No app could handle the share intent", error)
        }
    }
}

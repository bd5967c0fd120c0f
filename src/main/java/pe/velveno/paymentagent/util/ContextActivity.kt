package pe.velveno.paymentagent.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** La Activity detrás de un contexto (desenvuelve los ContextWrapper); null si no hay. */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

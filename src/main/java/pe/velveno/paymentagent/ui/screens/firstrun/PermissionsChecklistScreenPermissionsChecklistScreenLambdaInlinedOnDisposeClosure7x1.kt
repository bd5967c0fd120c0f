package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Al disponer el efecto, retira el observer del lifecycle del owner. */
class PermissionsChecklistScreenPermissionsChecklistScreenLambdaInlinedOnDisposeClosure7x1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops lifecycle events from reaching the observer once the effect leaves composition or
        // restarts.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

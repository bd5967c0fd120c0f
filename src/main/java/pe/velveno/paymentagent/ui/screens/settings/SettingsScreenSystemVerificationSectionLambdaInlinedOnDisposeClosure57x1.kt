package pe.velveno.paymentagent.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Quita el observador del ciclo de vida al salir de la composición.
class SettingsScreenSystemVerificationSectionLambdaInlinedOnDisposeClosure57x1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removing the observer here pairs its registration with this section's time in composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

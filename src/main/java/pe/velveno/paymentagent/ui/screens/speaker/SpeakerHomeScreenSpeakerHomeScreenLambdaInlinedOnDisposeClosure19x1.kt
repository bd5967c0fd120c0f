/*
 * Removes a lifecycle observer from its owner when the Compose disposable effect leaves
 * composition, so the observer stops receiving that owner's lifecycle events.
 */
package pe.velveno.paymentagent.ui.screens.speaker

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SpeakerHomeScreenSpeakerHomeScreenLambdaInlinedOnDisposeClosure19x1(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

package pe.velveno.paymentagent.ui.screens.settings

import kotlinx.coroutines.CoroutineScope

/** Loads the device identity, but only when a device token is present. */
internal class SettingsViewModelIdentityClosure1x1(
    private val hasDeviceToken: Boolean,
    private val model: SettingsViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without a device token nothing is loaded and no call is made.
        if (hasDeviceToken) {
            model.loadDeviceIdentity()
        }
    }
}

/*
 * Callback object that closes the current dialog through the view model.
 */
package pe.velveno.paymentagent.ui.screens.settings

internal class SettingsScreenSettingsScreenClosure13x1(
    private val receiver: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissDialog()
    }
}

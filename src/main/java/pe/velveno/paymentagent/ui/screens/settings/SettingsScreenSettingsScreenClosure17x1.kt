/*
 * Another callback object that dismisses the dialog through the view model.
 */
package pe.velveno.paymentagent.ui.screens.settings

internal class SettingsScreenSettingsScreenClosure17x1(
    private val receiver: SettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissDialog()
    }
}

/*
 * Adapts text-field input to the view model, passing each edited payer name to onPayerNameChange
 * unchanged.
 */
package pe.velveno.paymentagent.ui.screens.subscription

internal class SubscriptionPayScreenSubscriptionPayScreenClosure3x1x3(
    private val viewModel: SubscriptionPayViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.onPayerNameChange(name)
    }
}

/*
 * Renders the provider picker inside an exposed dropdown box: a read-only outlined field anchored
 * to a menu that lists the providers held in providersState. Picking an item writes its code to
 * selectedCodeState, collapses the menu through menuExpandedState and clears errorMessageState.
 * The field shows the separately passed selected provider, not selectedCodeState. The field is
 * disabled while isSubmittingState is true.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead

// ExposedDropdownMenuBox content: a read-only field showing the selected provider,
// plus one menu item per loaded provider.
@OptIn(ExperimentalMaterial3Api::class)
internal class AddWalletAccountSheetAddWalletAccountSheetClosure2x1x5(
    private val selected: WalletProviderRead?,
    private val isSubmittingState: MutableState<Boolean>,
    private val menuExpandedState: MutableState<Boolean>,
    private val providersState: MutableState<List<WalletProviderRead>?>,
    private val selectedCodeState: MutableState<String?>,
    private val errorMessageState: MutableState<String?>
) : @Composable (ExposedDropdownMenuBoxScope) -> Unit {
    @Composable
    override fun invoke(scope: ExposedDropdownMenuBoxScope) {
        with(scope) {
            // With no provider selected the field value falls back to an empty string.
            val label = selected?.display_name ?: ""
            // The avatar is shown only once a provider has been picked.
            val leadingIcon: (@Composable () -> Unit)? = if (selected != null) {
                { ProviderAvatar(selected) }
            } else null

            // menuAnchor ties the menu's position and width to this field; onValueChange does
            // nothing because readOnly blocks typing, so the selection changes only through menu
            // clicks.
            OutlinedTextField(
                value = label,
                onValueChange = {},
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                enabled = !isSubmittingState.value,
                readOnly = true,
                label = { Text("Proveedor") },
                leadingIcon = leadingIcon,
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuExpandedState.value)
                },
                singleLine = true
            )

            // Expansion is held in menuExpandedState; a dismiss request only collapses the menu
            // and leaves the chosen code unchanged.
            ExposedDropdownMenu(
                expanded = menuExpandedState.value,
                onDismissRequest = { menuExpandedState.value = false }
            ) {
                // While providersState is still null the menu opens with no items.
                for (provider in providersState.value ?: emptyList()) {
                    // Clearing errorMessageState on a pick removes any earlier error as soon as a
                    // provider is chosen.
                    DropdownMenuItem(
                        text = { Text(provider.display_name) },
                        onClick = {
                            selectedCodeState.value = provider.code
                            menuExpandedState.value = false
                            errorMessageState.value = null
                        },
                        leadingIcon = { ProviderAvatar(provider) }
                    )
                }
            }
        }
    }
}

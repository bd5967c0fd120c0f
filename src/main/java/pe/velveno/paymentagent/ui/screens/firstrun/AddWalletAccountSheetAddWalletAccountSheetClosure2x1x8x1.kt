/*
 * Runs the add-wallet submit step as a suspend block. It reads the current number and alias and
 * asks the repository to create the account for this device and provider code. On any outcome
 * other than Created it shows the message from WalletAdminRules and re-enables the form. On
 * success it refreshes container.walletAccountRepository and only then passes the new account to
 * onAdded.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.remote.dto.DeviceWalletAccountRead
import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead
import pe.velveno.paymentagent.data.repository.WalletAdminRepository
import pe.velveno.paymentagent.data.repository.WalletAdminRules

// Creates the wallet account, then refreshes the local account list before reporting it.
internal class AddWalletAccountSheetAddWalletAccountSheetClosure2x1x8x1(
    private val repository: WalletAdminRepository,
    private val deviceId: String,
    private val provider: WalletProviderRead,
    private val onAdded: (DeviceWalletAccountRead) -> Unit,
    private val numberState: MutableState<String>,
    private val aliasState: MutableState<String>,
    private val container: AppContainer,
    private val isSubmittingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Number and alias are read once when the block starts; edits made while the request runs
        // are not sent.
        val number = numberState.value
        val alias = aliasState.value
        val outcome = repository.createWalletAccount(deviceId, provider.code, number, alias)
        // Every non-Created outcome ends here, so onAdded is never called for a failed creation.
        if (outcome !is WalletAdminRepository.CreateOutcome.Created) {
            errorMessageState.value = WalletAdminRules.message(outcome)
            isSubmittingState.value = false
            return
        }
        // A failed refresh does not keep the created account from being reported.
        runCatching { container.walletAccountRepository.refresh() }
        // The submitting flag is reset before onAdded runs on the success path.
        isSubmittingState.value = false
        onAdded(outcome.account)
    }
}

/*
 * Runs a first-run screen where the user picks wallet providers, enters a number and alias for
 * each, and registers them. The provider list is loaded once into a single state flow, and toggle,
 * setNumber and setAlias edit that state. submit takes a snapshot of the state, creates the
 * accounts in parallel and writes per-row errors back. submit only sends codes found in the loaded
 * provider list, so a load must succeed first.
 */
package pe.velveno.paymentagent.ui.screens.firstrun

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.velveno.paymentagent.core.AppContainer
import pe.velveno.paymentagent.data.repository.WalletAdminRepository
import pe.velveno.paymentagent.data.repository.WalletAdminRules

class WalletSetupViewModel : ViewModel() {

    /**
     * A getter, so AppContainer.get() is called again on every access rather than cached.
     */
    private val appContainer: AppContainer get() = AppContainer.get()

    // Se crea bajo demanda con la fábrica de clientes de la app.
    private val repository by lazy { WalletAdminRepository(appContainer.apiClientFactory) }

    private val _uiState = MutableStateFlow(WalletSetupUiState())
    val uiState: StateFlow<WalletSetupUiState> = _uiState.asStateFlow()

    /**
     * Only ever set to true, so loadIfNeeded starts load at most once; retry calls load directly
     * without checking it.
     */
    private var loaded = false

    /**
     * Dispara la carga inicial una sola vez; `loaded` evita recargar en llamadas repetidas.
     */
    fun loadIfNeeded() {
        if (loaded) return
        loaded = true
        load()
    }

    /** Reintento al fallar la carga inicial. */
    fun retry() {
        // Sets isLoading again so the screen shows progress while the new load runs.
        _uiState.update { it.copy(isLoading = true, loadFailed = false) }
        load()
    }

    private fun load() {
        viewModelScope.launch {
            repository.getWalletProviders()
                .onSuccess { providers ->
                    _uiState.update {
                        it.copy(isLoading = false, providers = providers, loadFailed = false)
                    }
                }
                .onFailure {
                    _uiState.update { it.copy(isLoading = false, loadFailed = true) }
                }
        }
    }

    /**
     * Adds the code if it is absent and removes it if present; for example, selected {A} with
     * toggle(A) becomes {} and A's row error is dropped.
     */
    fun toggle(code: String) {
        _uiState.update { state ->
            val selected = if (code in state.selected) state.selected - code
                           else state.selected + code
            // Al cambiar la selección se limpian el error de la fila y el de submit.
            state.copy(selected = selected, rowErrors = state.rowErrors - code, submitError = null)
        }
    }

    fun setNumber(code: String, value: String) {
        _uiState.update {
            it.copy(numbers = it.numbers + (code to value),
                    rowErrors = it.rowErrors - code, submitError = null)
        }
    }

    /**
     * Unlike setNumber, this leaves row and submit errors in place.
     */
    fun setAlias(code: String, value: String) {
        _uiState.update { it.copy(aliases = it.aliases + (code to value)) }
    }

    /**
     * Registra cada wallet marcada, en paralelo. Si todas quedan liquidadas → onDone;
     * las que fallan quedan marcadas con su error.
     */
    fun submit(onDone: () -> Unit) {
        val state = _uiState.value
        // While a submission is in flight, further calls are ignored.
        if (state.isSubmitting) return
        // Reads the device id with a blocking call on the caller's thread.
        val deviceId = sessionDeviceId()
        if (deviceId == null) {
            _uiState.update {
                it.copy(submitError = "Este teléfono no está emparejado. Vuelve al paso anterior.")
            }
            return
        }

        // Follows provider order and drops selected codes missing from providers; with providers
        // [A,B,C] and selected {C,A}, this gives [A,C].
        val selectedCodes = state.providers.map { it.code }.filter { it in state.selected }
        if (selectedCodes.isEmpty()) {
            // With nothing selected, the step completes at once and isSubmitting is never set.
            onDone()
            return
        }

        _uiState.update { it.copy(isSubmitting = true, rowErrors = emptyMap(), submitError = null) }
        viewModelScope.launch {
            val results = selectedCodes.map { code ->
                async {
                    // Reads from the snapshot taken at the start, so edits made during submission
                    // are not sent; blank values become null.
                    val number = state.numbers[code]?.takeIf(String::isNotBlank)
                    val alias = state.aliases[code]?.takeIf(String::isNotBlank)
                    code to repository.createWalletAccount(deviceId, code, number, alias)
                }
            }.awaitAll()

            // Refresca las cuentas de wallet; un fallo aquí se ignora.
            runCatching { appContainer.walletAccountRepository.refresh() }

            // Keeps only unsettled outcomes as code-to-message pairs; if two of three fail,
            // rowErrors gets two entries and submitError receives 2.
            val failures = results
                .mapNotNull { (code, outcome) ->
                    if (WalletSetupRules.isSettled(outcome)) null
                    else code to (WalletAdminRules.message(outcome) ?: "No se pudo agregar.")
                }
                .toMap()

            if (failures.isEmpty()) {
                // isSubmitting is cleared before onDone runs.
                _uiState.update { it.copy(isSubmitting = false) }
                onDone()
            } else {
                // Las fallidas quedan marcadas con su error por fila.
                _uiState.update {
                    it.copy(
                        isSubmitting = false,
                        rowErrors = failures,
                        submitError = WalletSetupRules.submitError(failures.size)
                    )
                }
            }
        }
    }

    private fun sessionDeviceId(): String? =
        appContainer.sessionStore.getDeviceIdBlocking()
}

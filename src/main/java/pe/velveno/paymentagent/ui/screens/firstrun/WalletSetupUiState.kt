package pe.velveno.paymentagent.ui.screens.firstrun

import pe.velveno.paymentagent.data.remote.dto.WalletProviderRead

/** Estado del paso de billeteras: proveedores, los marcados con su número y alias, y los errores por fila. */
data class WalletSetupUiState(
    val isLoading: Boolean = true,
    val loadFailed: Boolean = false,
    val providers: List<WalletProviderRead> = emptyList(),
    val selected: Set<String> = emptySet(),
    val numbers: Map<String, String> = emptyMap(),
    val aliases: Map<String, String> = emptyMap(),
    val rowErrors: Map<String, String> = emptyMap(),
    val submitError: String? = null,
    val isSubmitting: Boolean = false,
)

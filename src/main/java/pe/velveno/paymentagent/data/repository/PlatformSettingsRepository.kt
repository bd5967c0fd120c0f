package pe.velveno.paymentagent.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pe.velveno.paymentagent.data.remote.ApiClientFactory
import pe.velveno.paymentagent.data.remote.dto.PlatformSettingsRead

/**
 * Configuración global de la plataforma, en memoria. Ver [PlatformSettingsRead].
 * Best-effort: si falla, se conserva el estado anterior.
 */
object PlatformSettingsRepository {

    /**
     * Null until the first successful refresh. A failed refresh never clears it, so readers keep
     * the last settings they saw.
     */
    private val _state = MutableStateFlow<PlatformSettingsRead?>(null)
    val state: StateFlow<PlatformSettingsRead?> = _state.asStateFlow()

    suspend fun refresh(apiClientFactory: ApiClientFactory) {
        // Any exception, from either the client call or the request, is swallowed, and the
        // previous value is left untouched.
        runCatching { apiClientFactory.publicApi().getPlatformSettings() }
            .onSuccess { _state.value = it }
        // si falla: se conserva el último estado (o null)
    }
}

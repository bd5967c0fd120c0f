package pe.velveno.paymentagent.data.local

/**
 * Tokens de sesión del agente.
 */
interface UserTokenStore {
    fun getAccessTokenBlocking(): String?
    fun getRefreshTokenBlocking(): String?
    fun getAccessExpiresAtBlocking(): Long

    fun setTokens(access: String?, refresh: String?)

    fun clearTokens()

    /** Marca que la sesión terminó; por defecto no hace nada. */
    fun markSessionEnded(reason: String) {}
}

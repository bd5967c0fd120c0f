package pe.velveno.paymentagent.data.local

/**
 * Tokens de sesión del agente.
 */
interface UserTokenStore {
    val accessTokenBlocking: String?
    val refreshTokenBlocking: String?
    val accessExpiresAtBlocking: Long

    fun setTokens(access: String?, refresh: String?)

    fun clearTokens()

    /** Marca que la sesión terminó; por defecto no hace nada. */
    fun markSessionEnded(reason: String) {}
}

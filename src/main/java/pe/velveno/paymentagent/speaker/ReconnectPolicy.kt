package pe.velveno.paymentagent.speaker

import kotlin.random.Random

/**
 * Espera antes de cada reconexión del websocket de la organización: 1 s, 2 s, 4 s… hasta
 * [MAX_MILLIS], con ±20 % al azar para que los teléfonos de una organización no vuelvan todos a la
 * vez. Los primeros intentos caen bien dentro del minuto que el indicador tolera como "Reconectando…".
 */
object ReconnectPolicy {

    private const val BASE_MILLIS = 1_000L
    private const val MAX_MILLIS = 30_000L

    /** Espera del intento [attempt] (cuenta desde 1). */
    fun delayMs(attempt: Int, random: Random): Long {
        val base = (BASE_MILLIS shl (attempt - 1).coerceIn(0, 5)).coerceAtMost(MAX_MILLIS)
        return base + (base * 0.2 * (random.nextDouble() * 2 - 1)).toLong()
    }
}

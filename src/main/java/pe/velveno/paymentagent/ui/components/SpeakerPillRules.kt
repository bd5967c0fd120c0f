package pe.velveno.paymentagent.ui.components

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import pe.velveno.paymentagent.speaker.SpeakerState

/**
 * Pure, Android-free derivation of the speaker status pill. Every surface resolving a
 * [SpeakerState.Status] renders the label/tone/spinner [resolve] returns, so the pill reads
 * identically wherever it appears.
 *
 * Rules (applied in order):
 *  1. Unauthorized → no pill.
 *  2. Network offline (host-signalled) → "Sin conexión" (grisado)
 *     + "· datos de HH:MM" when a last data timestamp exists. This TAKES PRECEDENCE over Active/
 *     Reconnecting, because a dead connection must not read "Altavoz activo".
 *  3. Active → "Altavoz activo" (verde).
 *  4. Reconnecting → "Reconectando…" (ámbar + spinner) … UNLESS the disconnect has persisted past the
 *     grace window (attempt > [RECONNECT_GRACE_ATTEMPTS] and held ≥ [RECONNECT_GRACE_MILLIS]), in which
 *     case it collapses to "Sin conexión" (+ last data time) instead of reading "Reconectando…" forever.
 *  5. Stopped by user → "Altavoz apagado" (neutro); anything else → "Sin conexión" + last data time
 *     if known.
 *
 * Time is injected (`zone`, `nowMillis`) so tests drive it deterministically.
 */
object SpeakerPillRules {

    data class Pill(val label: String, val tone: StatusTone, val spinner: Boolean)

    /** The reconnecting grace is crossed once the attempt exceeds this count AND the outage has
     * persisted for at least [RECONNECT_GRACE_MILLIS] — after which "Reconectando…" is replaced by
     * "Sin conexión". Both conditions are required so early, brief blips keep showing
     * "Reconectando…" instead of flapping to offline. */
    const val RECONNECT_GRACE_ATTEMPTS = 3

    /** Minimum duration a disconnect must persist before the grace collapses into "Sin conexión". */
    const val RECONNECT_GRACE_MILLIS = 60_000L

    /** How often the host re-evaluates the pill so "Sin conexión · datos de HH:MM" rolls over at the
     * minute boundary without a restart. */
    const val REEVALUATE_MILLIS = 30_000L

    const val LABEL_ACTIVE = "Altavoz activo"
    const val LABEL_RECONNECTING = "Reconectando…"
    const val LABEL_OFF = "Altavoz apagado"
    const val LABEL_OFFLINE = "Sin conexión"

    /** Pure derivation. [networkOffline] is the host-signalled network state. When `true` it takes
     * precedence over the speaker state (a dead network makes "Altavoz activo"/"Reconectando…"
     * misleading) and yields "Sin conexión" (+ last data time). Pass `false` to keep the speaker
     * state authoritative. */
    fun resolve(
        status: SpeakerState.Status,
        networkOffline: Boolean,
        lastDataAt: Long?,
        nowMillis: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Pill? = when {
        // Checked before networkOffline, so an unauthorized speaker shows no pill even while the
        // network is down.
        status is SpeakerState.Status.Unauthorized -> null
        networkOffline -> offline(lastDataAt, zone) // dead network overrides Active/Reconnecting

        status is SpeakerState.Status.Active ->
            Pill(LABEL_ACTIVE, StatusTone.POSITIVE, spinner = false)

        status is SpeakerState.Status.Reconnecting -> {
            // If sinceMillis is later than nowMillis, held is negative and the grace is never
            // crossed on this evaluation.
            val held = nowMillis - status.sinceMillis
            // Attempt must be strictly greater: attempt 4 held 60_000 ms collapses to offline,
            // attempt 3 held 120_000 ms still shows "Reconectando…", and attempt 5 held 59_999 ms
            // also stays.
            val pastGrace = status.attempt > RECONNECT_GRACE_ATTEMPTS && held >= RECONNECT_GRACE_MILLIS
            if (pastGrace) offline(lastDataAt, zone)
            else Pill(LABEL_RECONNECTING, StatusTone.AMBER, spinner = true)
        }

        // A Stopped status not caused by the user falls through to the offline pill below.
        status is SpeakerState.Status.Stopped && status.byUser ->
            Pill(LABEL_OFF, StatusTone.NEUTRAL, spinner = false)

        else -> offline(lastDataAt, zone)
    }

    /**
     * For example, a lastDataAt at 14:05:59 in the given zone yields "Sin conexión · datos de
     * 14:05"; a null lastDataAt drops the suffix.
     */
    fun offline(lastDataAt: Long?, zone: ZoneId): Pill = Pill(
        label = if (lastDataAt == null) LABEL_OFFLINE
        else "$LABEL_OFFLINE · datos de ${timeOfDay(lastDataAt, zone)}",
        tone = StatusTone.NEUTRAL,
        spinner = false,
    )

    /**
     * 24-hour clock with seconds dropped, so the label only changes at minute boundaries.
     */
    private val HH_MM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    fun timeOfDay(epochMillis: Long, zone: ZoneId): String =
        Instant.ofEpochMilli(epochMillis).atZone(zone).format(HH_MM)
}

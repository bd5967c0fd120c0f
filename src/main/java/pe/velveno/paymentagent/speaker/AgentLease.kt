package pe.velveno.paymentagent.speaker

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

import pe.velveno.paymentagent.data.remote.dto.DeviceRead

/**
 * Mirrors the Agent lease on Android so a phone knows whether the Windows
 * laptop Agent is alive.
 *
 * Fail-safe bias:
 *  - a missing or unparseable heartbeat is read as "Agent not alive";
 *  - a fresh heartbeat is requisite but never sufficient: only an `active`
 *    windows device beating inside the freshness window counts as a live Agent.
 */
object AgentLease {

    const val PLATFORM_WINDOWS = "windows"
    const val STATUS_ACTIVE = "active"

    /** How recent a heartbeat must be for the Agent to count as alive. */
    const val HEARTBEAT_FRESH_MILLIS = 180_000L

    /**
     * The lease and who holds it. `voiceSuppressed` is true only once the Agent
     * is genuinely up: with no live Agent, voice stays enabled rather than
     * leaving customers in silence.
     */
    data class Decision(
        val agentAlive: Boolean,
        val agentLabel: String?,
        val voiceSuppressed: Boolean,
    )

    /** No live Agent: voice enabled, nothing suppressed. */
    val NONE: Decision = Decision(agentAlive = false, agentLabel = null, voiceSuppressed = false)

    /**
     * Who holds the lease. The Agent is live when a windows device is `active`
     * and beat within [HEARTBEAT_FRESH_MILLIS]. If one is live, suppress voice for
     * this device unless this phone holds the voice override.
     */
    fun decide(devices: List<DeviceRead>, nowMillis: Long, override: Boolean): Decision {
        /**
         * Only the first live windows device is used, so with several live Agents the list order
         * picks the label.
         */
        val agent = devices.firstOrNull { isAlive(it, nowMillis) }
            ?: return NONE
        // This device trusts the Agent (suppressed) unless it holds the override.
        return Decision(
            agentAlive = true,
            agentLabel = agent.label,
            voiceSuppressed = !override,
        )
    }

    /**
     * True when the device is a windows worker, still `active`, with a heartbeat
     * newer than [HEARTBEAT_FRESH_MILLIS] relative to [nowMillis]. A missing or
     * unparseable heartbeat is treated as dead: with no proof the Agent is up, it
     * is assumed down.
     */
    fun isAlive(device: DeviceRead, nowMillis: Long): Boolean {
        // Platform and status are compared exactly and checked before any parsing. A non-windows
        // or non-active device is never alive, whatever its heartbeat.
        if (device.platform != PLATFORM_WINDOWS || device.status != STATUS_ACTIVE) {
            return false
        }
        val beat = parseMillis(device.last_heartbeat_at) ?: return false
        // Example: a beat at 100_000 is alive at now 279_999 (179_999 < 180_000) and dead at now
        // 280_000. A heartbeat ahead of nowMillis gives a negative gap, which counts as alive.
        return nowMillis - beat < HEARTBEAT_FRESH_MILLIS
    }

    // Parses an ISO-8601 offset timestamp to epoch millis; null when blank or unparseable.
    fun parseMillis(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        return try {
            // The text must carry an offset. One without an offset throws DateTimeParseException
            // and becomes null, so it is read as dead.
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }
}

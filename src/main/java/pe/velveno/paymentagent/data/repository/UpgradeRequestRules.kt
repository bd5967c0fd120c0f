package pe.velveno.paymentagent.data.repository

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure decisions behind the manual-upgrade payment screen: expiry, status-to-phase and
 * confirmation text, with no Android types.
 */
object UpgradeRequestRules {

    /** The coarse phase the recurring screen renders. */
    enum class Phase {
        PENDING,
        MATCHED,
        EXPIRED,
        CANCELLED,
    }

    /** Poll cadence while the request is PENDING. */
    const val POLL_INTERVAL_MS = 5_000L

    /**
     * Maps a status log onto a phase. MATCHED/CANCELLED/EXPIRED are terminal and trusted as-is;
     * anything else is promoted to EXPIRED locally once the clock passes [expiresAt], so the screen
     * stops polling. A missing expiry keeps PENDING.
     */
    fun phase(status: String?, expiresAt: String?, now: Instant): Phase = when (status) {
        "matched" -> Phase.MATCHED
        "cancelled" -> Phase.CANCELLED
        "expired" -> Phase.EXPIRED
        else -> {
            // Null means a missing or unparseable expiry, which stays PENDING. The value is
            // clamped at 0, so reaching the exact expiry instant already counts as expired.
            val remaining = remainingMillis(expiresAt, now)
            if (remaining != null && remaining <= 0L) Phase.EXPIRED else Phase.PENDING
        }
    }

    /** Poll only while PENDING; every terminal phase stops the polling loop. */
    fun shouldKeepPolling(phase: Phase): Boolean = phase == Phase.PENDING

    /**
     * Milliseconds left before [expiresAt], computed as the instant difference.
     * `null` means no usable expiry; a past expiry yields 0.
     */
    fun remainingMillis(expiresAt: String?, now: Instant): Long? {
        val expiry = SubscriptionRules.parseInstant(expiresAt) ?: return null
        // Duration.between is negative once expiry has passed. The clamp turns an expiry 10 s ago
        // into 0 instead of -10000.
        return Duration.between(now, expiry).toMillis().coerceAtLeast(0L)
    }

    /** `mm:ss`, or `h:mm:ss` once a full hour remains. */
    fun countdownLabel(remainingMillis: Long): String {
        val total = (remainingMillis.coerceAtLeast(0L) + 999L) / 1000L // round up: show 00:01, not 00:00, at 400ms
        // Example: 3_725_000 ms is 3725 s, which gives 1 h, 2 min and 5 s and the label "1:02:05".
        val hours = total / 3600L
        val minutes = (total % 3600L) / 60L
        val seconds = total % 60L
        return if (hours > 0L) "%d:%02d:%02d".format(Locale.ROOT, hours, minutes, seconds)
        else "%02d:%02d".format(Locale.ROOT, minutes, seconds)
    }

    /** Amount in Perú style with two decimals, e.g. "S/ 30.00". */
    fun formatAmount(amount: Double): String {
        // Locale.ROOT keeps the decimal separator as '.', which a Spanish device locale would turn
        // into a comma.
        return "S/ %.2f".format(Locale.ROOT, amount)
    }

    /**
     * Plain "major.cc" form used for the clipboard copy (no currency symbol).
     */
    fun clipboardAmount(amount: Double): String {
        return "%.2f".format(Locale.ROOT, amount)
    }

    /** Payer-name bounds (3..200 after trim). */
    const val PAYER_NAME_MIN_LENGTH = 3
    const val PAYER_NAME_MAX_LENGTH = 200

    /** True when the trimmed [name] is within the 3..200 payer-name bounds. */
    fun isPayerNameValid(name: String): Boolean {
        // Surrounding whitespace does not count: "  ab  " trims to 2 characters and fails.
        val length = name.trim().length
        return length in PAYER_NAME_MIN_LENGTH..PAYER_NAME_MAX_LENGTH
    }

    /**
     * The lines of the confirmed receipt: when the payment landed and the renewed period end.
     * Missing timestamps simply drop their line — the screen never invents a date.
     */
    fun confirmedLines(
        matchedAtIso: String?,
        periodEndIso: String?,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<String> {
        val lines = mutableListOf<String>()
        // The instant is shown in [zone]'s wall-clock time, so the same timestamp can fall on
        // different days in different zones.
        SubscriptionRules.parseInstant(matchedAtIso)?.atZone(zone)?.let { matchedAt ->
            val time = matchedAt.format(TIME_OF_DAY)
            lines += "Pago confirmado el ${matchedAt.dayOfMonth} ${MONTHS[matchedAt.monthValue - 1]} ${matchedAt.year}, $time."
        }
        SubscriptionRules.parseInstant(periodEndIso)?.atZone(zone)?.let { end ->
            lines += "Tu suscripción está activa hasta el ${end.dayOfMonth} ${MONTHS[end.monthValue - 1]}."
        }
        return lines
    }

    /** Short Spanish date for an ISO timestamp, e.g. "15 oct" — `null` when unparseable. */
    fun shortDate(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? {
        val date = SubscriptionRules.parseInstant(iso)?.atZone(zone) ?: return null
        return "${date.dayOfMonth} ${MONTHS[date.monthValue - 1]}"
    }

    /**
     * Indexed by monthValue - 1, so the order must stay January through December.
     */
    private val MONTHS = listOf("ene", "feb", "mar", "abr", "may", "jun", "jul", "ago", "sep", "oct", "nov", "dic")
    private val TIME_OF_DAY = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
}

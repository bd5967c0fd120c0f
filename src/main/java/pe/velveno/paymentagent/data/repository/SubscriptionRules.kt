package pe.velveno.paymentagent.data.repository

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.ceil

/**
 * Reglas de presentación de la suscripción. Funciones puras.
 */
object SubscriptionRules {

    /** Con este número de días de prueba restantes o menos se muestra el banner. */
    const val TRIAL_ENDING_DAYS = 3

    // --- Badge (texto corto según el estado).

    sealed interface Badge {
        /**
         * daysLeft is null when the trial end is missing or cannot be parsed. It is 0 once the end
         * has passed.
         */
        data class Trialing(val daysLeft: Int?) : Badge
        data object Active : Badge
        data object PastDue : Badge
        data object None : Badge
    }

    /**
     * A null or unrecognised status maps to None.
     */
    fun badge(status: String?, trialEndsAt: String?, now: Instant): Badge = when (status) {
        "trialing" -> Badge.Trialing(daysLeft(trialEndsAt, now))
        "active" -> Badge.Active
        "past_due" -> Badge.PastDue
        else -> Badge.None
    }

    // --- Banner. Null = sin banner (activa, o prueba aún lejos de terminar).

    sealed interface BannerVariant {
        /** Prueba por terminar: fecha de fin de la prueba + días faltantes. */
        data class TrialEnding(val endsAtLabel: String, val daysLeft: Int) : BannerVariant

        /** Pago retrasado. */
        data object PastDue : BannerVariant

        /** Cualquier otro estado (o sin estado). */
        data object None : BannerVariant
    }

    fun bannerVariant(status: String?, trialEndsAt: String?, now: Instant): BannerVariant? =
        when (status) {
            "active" -> null
            "trialing" -> {
                val days = daysLeft(trialEndsAt, now)
                val label = shortDateLabel(trialEndsAt)
                // The banner needs both a parseable date and at most TRIAL_ENDING_DAYS days left.
                // For example, 2.1 days rounds to 3 and shows the banner, while 3.5 days rounds to
                // 4 and shows nothing.
                if (days == null || label == null || days > TRIAL_ENDING_DAYS) null
                else BannerVariant.TrialEnding(label, days)
            }
            "past_due" -> BannerVariant.PastDue
            else -> BannerVariant.None
        }

    /**
     * Etiqueta del fin de periodo:
     * - trialing → "Prueba hasta {fecha corta}" (fin de la PRUEBA).
     * - active   → "Periodo actual hasta {fecha corta}" (fin del periodo, sin día de semana).
     * - otros    → null.
     */
    fun periodEndLabel(status: String?, trialEndsAt: String?, currentPeriodEnd: String?): String? =
        when (status) {
            "trialing" -> shortDateLabel(trialEndsAt)?.let { "Prueba hasta $it" }
            "active" -> shortDateLabel(currentPeriodEnd, withWeekday = false)
                ?.let { "Periodo actual hasta $it" }
            else -> null
        }

    /** El aviso de renovación solo aplica a suscripciones activas. */
    fun showsRenewalNotice(status: String?): Boolean = status == "active"

    /** Etiqueta dinámica del CTA de pago según el estado. */
    fun payButtonLabel(status: String?): String =
        if (status == "active") "Pagar el siguiente periodo" else "Pagar suscripción"

    // --- Utilidades de fecha (ISO-8601).

    /** Días enteros (redondeo hacia arriba) entre [now] y la fecha ISO; null si ausente o inválida. */
    fun daysLeft(untilIso: String?, now: Instant): Int? {
        val target = parseInstant(untilIso) ?: return null
        // This is negative when the target is already in the past.
        val seconds = Duration.between(now, target).seconds
        if (seconds <= 0L) return 0
        // Any partial day counts as a whole day. For example, 90,000 s is 1.04 days, which becomes
        // 2, and a single second left becomes 1.
        return ceil(seconds / 86_400.0).toInt()
    }

    /**
     * Fecha corta en español ("mié 23 jul"); el día de semana se antepone solo
     * cuando [withWeekday] ("28 ago" si no).
     */
    fun shortDateLabel(
        iso: String?,
        zone: ZoneId = ZoneId.systemDefault(),
        withWeekday: Boolean = true,
    ): String? {
        // The label uses the given zone, by default the device's, so near midnight the day can
        // differ from the UTC date.
        val zdt = parseInstant(iso)?.atZone(zone) ?: return null
        // monthValue runs from 1 to 12, hence the shift to a 0-based index.
        val date = "${zdt.dayOfMonth} ${MONTHS[zdt.monthValue - 1]}"
        // dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), matching the order of DAYS.
        return if (withWeekday) "${DAYS[zdt.dayOfWeek.value - 1]} $date" else date
    }

    private val DAYS = listOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")
    private val MONTHS = listOf(
        "ene", "feb", "mar", "abr", "may", "jun",
        "jul", "ago", "sep", "oct", "nov", "dic",
    )

    /** Acepta ISO-8601 con offset, fecha-hora sin offset (asume UTC) o solo fecha (asume UTC). */
    fun parseInstant(iso: String?): Instant? {
        if (iso.isNullOrBlank()) return null
        // Each format is tried in turn. Text matching none of them yields null instead of
        // throwing.
        return runCatching { OffsetDateTime.parse(iso).toInstant() }
            .recoverCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }
            .recoverCatching {
                LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant()
            }
            .getOrNull()
    }
}

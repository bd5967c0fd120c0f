package pe.velveno.paymentagent.util

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import pe.velveno.paymentagent.data.repository.SubscriptionRules

/** Encabezado corto de un día `yyyy-MM-dd` ("mié 23 jul"). */
fun formatDayHeader(isoDate: String): String =
    SubscriptionRules.shortDateLabel(isoDate, ZoneOffset.UTC) ?: isoDate

/**
 * The JvmName keeps this extension apart on the JVM from the top-level formatDayHeader(String),
 * which would otherwise compile to the same static signature.
 */
@JvmName("formatDayHeaderOf")
fun String.formatDayHeader(): String = formatDayHeader(this)

/** Hora local "HH:mm" de un instante ISO-8601; vacío si no se puede leer. */
fun formatTimeOfDay(iso: String): String =
    SubscriptionRules.parseInstant(iso)?.atZone(ZoneId.systemDefault())
        ?.format(DateTimeFormatter.ofPattern("HH:mm")).orEmpty()

/** Tiempo relativo en español ("hace 5 min"). */
fun humanizeRelative(iso: String, now: Instant = Instant.now()): String {
    // Unreadable input gives an empty label rather than an exception.
    val then = SubscriptionRules.parseInstant(iso) ?: return ""
    // A future instant gives a negative duration, which is clamped to "justo ahora". Units
    // truncate: 119 min reads "hace 1 h", and 1500 min reads "hace 1 d".
    val minutes = Duration.between(then, now).toMinutes().coerceAtLeast(0)
    return when {
        minutes < 1 -> "justo ahora"
        minutes < 60 -> "hace $minutes min"
        minutes < 24 * 60 -> "hace ${minutes / 60} h"
        else -> "hace ${minutes / (24 * 60)} d"
    }
}

/** Día local `yyyy-MM-dd` de un instante ISO-8601; null si no se puede leer. */
fun localDateKey(iso: String): String? =
    SubscriptionRules.parseInstant(iso)?.atZone(ZoneId.systemDefault())?.toLocalDate()?.toString()

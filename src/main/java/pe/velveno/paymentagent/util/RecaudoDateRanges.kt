/*
 * Builds DateRange bounds as ISO offset timestamps for preset report periods, each period starting
 * at local midnight in the zone of the given time. The object's methods take the time or zone as
 * arguments, so they can be fed fixed values. The top-level functions at the end supply the system
 * clock and default zone.
 */
package pe.velveno.paymentagent.util

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object RecaudoDateRanges {
    private val ISO: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

    fun localMidnight(date: LocalDate, zone: ZoneId): OffsetDateTime {
        // atStartOfDay follows the zone's rules, so on a day where midnight falls in a gap it
        // returns the first valid instant.
        return date.atStartOfDay(zone).toOffsetDateTime()
    }

    fun today(now: ZonedDateTime): DateRange {
        val from = localMidnight(now.toLocalDate(), now.zone)
        // The end is the current moment, so the range covers only the elapsed part of today.
        val to = now.toOffsetDateTime()
        return DateRange(
            startDate = from.format(ISO),
            endDate = to.format(ISO),
        )
    }

    fun week(now: ZonedDateTime): DateRange {
        // Six days back plus today gives seven calendar days; e.g. now on the 10th starts at
        // midnight of the 4th.
        val from = localMidnight(now.toLocalDate().minusDays(6), now.zone)
        val to = now.toOffsetDateTime()
        return DateRange(
            startDate = from.format(ISO),
            endDate = to.format(ISO),
        )
    }

    fun month(now: ZonedDateTime): DateRange {
        val from = localMidnight(now.toLocalDate().withDayOfMonth(1), now.zone)
        val to = now.toOffsetDateTime()
        return DateRange(
            startDate = from.format(ISO),
            endDate = to.format(ISO),
        )
    }

    fun allTime(): DateRange {
        return DateRange(startDate = null, endDate = null)
    }

    fun day(date: LocalDate, zone: ZoneId): DateRange {
        return DateRange(
            startDate = localMidnight(date, zone).format(ISO),
            endDate = localMidnight(date.plusDays(1), zone).minusNanos(1).format(ISO),
        )
    }

    fun yesterday(now: ZonedDateTime): DateRange {
        return day(now.toLocalDate().minusDays(1), now.zone)
    }

    fun lastSevenDays(now: ZonedDateTime): DateRange {
        // Same start as week, but the end reaches the last nanosecond of today rather than the
        // current moment.
        return DateRange(
            startDate = localMidnight(now.toLocalDate().minusDays(6), now.zone).format(ISO),
            endDate = localMidnight(now.toLocalDate().plusDays(1), now.zone).minusNanos(1).format(ISO),
        )
    }
}

fun todayRange(): DateRange = RecaudoDateRanges.today(ZonedDateTime.now())

fun weekRange(): DateRange = RecaudoDateRanges.week(ZonedDateTime.now())

fun monthRange(): DateRange = RecaudoDateRanges.month(ZonedDateTime.now())

fun allTimeRange(): DateRange = RecaudoDateRanges.allTime()

/**
 * Both bounds use the device's default zone.
 */
fun dayRange(date: LocalDate): DateRange = RecaudoDateRanges.day(date, ZoneId.systemDefault())

fun yesterdayRange(): DateRange = RecaudoDateRanges.yesterday(ZonedDateTime.now())

fun lastSevenDaysRange(): DateRange = RecaudoDateRanges.lastSevenDays(ZonedDateTime.now())

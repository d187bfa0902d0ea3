/*
 * Converts dates, times and date-times to packed decimal ids and back: yyyymmdd as an Int, hhmmss
 * as an Int, and a Long joining them as date * 1000000 + time, with 0 standing for null.
 * Epoch-millisecond timestamps are first placed in a given zone, or UTC, before packing. Parsing
 * splits ids with parseClockId and wraps java.time failures in the nested exception types.
 */
package com.almworks.structure.gantt.calendar

import com.almworks.structure.gantt.exception.GanttRuntimeException
import com.atlassian.annotations.PublicApi
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.jvm.JvmStatic
import org.apache.commons.lang3.Validate

@PublicApi
object CalendarUtils {
  class InvalidDateIdException(
    val dateId: Int, cause: DateTimeException?
  ) : GanttRuntimeException(String.format("Cannot parse dateId from \"%d\"", dateId), cause)

  class InvalidTimeIdException(
    val timeId: Int, cause: DateTimeException?
  ) : GanttRuntimeException(String.format("Cannot parse timeId from \"%d\"", timeId), cause)

  /**
   * Wraps either a date or a time failure from toLocalDateTime, keeping the whole Long id.
   */
  class InvalidDateTimeIdException(
    val dateTimeId: Long, cause: Throwable?
  ) : GanttRuntimeException(String.format("Cannot parse dateTimeId from \"%d\"", dateTimeId), cause)

  private val zoneUTC = ZoneId.of("UTC")

  @JvmStatic
  fun toDateId(date: LocalDate?): Int {
    if (date == null) {
      return 0
    } else {
      val year = date.year
      // The 1..9999 bound keeps the year within four digits, so it cannot spill into other fields;
      // otherwise Validate throws IllegalArgumentException.
      Validate.isTrue(year in 1..9999, "Incorrect year $year")
      return year * 10000 + date.monthValue * 100 + date.dayOfMonth
    }
  }

  /**
   * Sub-second parts are dropped, e.g. 09:30:15.5 gives 93015, so round trips keep only whole
   * seconds; midnight also yields 0.
   */
  fun localTimeId(time: LocalTime?) =
    if (time == null) 0
    else time.hour * 10000 + time.minute * 100 + time.second

  fun toDateTimeId(dateTime: LocalDateTime?): Long = if (dateTime == null) 0L else {
    val dateId = toDateId(dateTime.toLocalDate()).toLong()
    val timeId = localTimeId(dateTime.toLocalTime()).toLong()
    // E.g. 2024-01-31T09:30 gives 20240131 * 1000000 + 93000 = 20240131093000.
    dateId * 1000000 + timeId
  }

  /** The date-time id of the moment as it is in the zone. */
  fun toDateTimeId(dateTime: ZonedDateTime, zoneId: ZoneId): Long =
    toDateTimeId(dateTime.withZoneSameInstant(zoneId).toLocalDateTime())

  @JvmStatic
  fun localDateTimeId(timestamp: Long, zoneId: ZoneId): Long =
    toDateTimeId(
      Instant.ofEpochMilli(timestamp)
        .atZone(zoneId)
        .toLocalDateTime()
    )

  fun utcDateTimeId(timestamp: Long): Long =
    toDateTimeId(
      Instant.ofEpochMilli(timestamp)
        .atZone(zoneUTC)
        .toLocalDateTime()
    )

  // Splits an id like 20240131 or 93000 into its three two-digit-or-more parts
  private fun parseClockId(clockId: Int): IntArray? =
    if (clockId == 0) null
    else {
      // For 93000: major 9, minor (93000 - 90000) / 100 = 30, precise 0.
      val major = Math.floorDiv(clockId, 10000)
      val minor = Math.floorDiv(clockId - major * 10000, 100)
      val precise = clockId - major * 10000 - minor * 100
      intArrayOf(major, minor, precise)
    }

  @JvmStatic
  fun toLocalDate(dateId: Int): LocalDate? {
    val fields = parseClockId(dateId) ?: return null
    try {
      return LocalDate.of(fields[0], fields[1], fields[2])
    } catch (dateTimeException: DateTimeException) {
      throw InvalidDateIdException(dateId, dateTimeException)
    }
  }

  @JvmStatic
  fun toLocalTime(timeId: Int): LocalTime? {
    // A timeId of 0 gives null, not midnight; toLocalDateTime maps that back to LocalTime.MIN.
    val fields = parseClockId(timeId) ?: return null
    try {
      return LocalTime.of(fields[0], fields[1], fields[2])
    } catch (dateTimeException: DateTimeException) {
      throw InvalidTimeIdException(timeId, dateTimeException)
    }
  }

  @JvmStatic
  fun toLocalDateTime(dateTimeId: Long): LocalDateTime? =
    try {
      // For 20240131093000 this gives dateId 20240131 and timeId 93000; a zero time half becomes
      // midnight below, while a zero date half yields null.
      val dateId = (dateTimeId / 1000000).toInt()
      val timeId = (dateTimeId - dateId * 1000000L).toInt()
      val date = toLocalDate(dateId)
      val time = toLocalTime(timeId)
      if (date == null) null
      else LocalDateTime.of(date, time ?: LocalTime.MIN)
    } catch (timeIdException: InvalidTimeIdException) {
      throw InvalidDateTimeIdException(dateTimeId, timeIdException)
    } catch (dateIdException: InvalidDateIdException) {
      throw InvalidDateTimeIdException(dateTimeId, dateIdException)
    }
}

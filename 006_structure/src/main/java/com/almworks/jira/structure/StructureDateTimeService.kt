/*
 * Converts epoch-millisecond timestamps to and from calendar dates across time zones, and hands
 * out Jira date-time formatters derived from the one injected formatter. The static correction
 * helpers build LongUnaryOperators that keep a timestamp's calendar day but move its midnight into
 * another zone. The two field-correction methods store such an operator in the AttributeContext
 * under a fixed key, so it is reused within that context.
 */
package com.almworks.jira.structure

import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import com.almworks.structure.commons.util.AttributeUtil
import com.atlassian.jira.datetime.DateTimeFormatter
import com.atlassian.jira.user.ApplicationUser
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.function.LongUnaryOperator

class StructureDateTimeService(
  private val dateTimeFormatter: DateTimeFormatter
) {

  /**
   * If forUser yields null, the injected formatter is returned instead, so callers never get null.
   */
  fun getUserDateTimeFormatter(user: ApplicationUser?): DateTimeFormatter = dateTimeFormatter.forUser(user)
    ?: dateTimeFormatter

  /**
   * This uses the same null fallback, but with the system zone and the given locale instead of the
   * user's settings.
   */
  fun getSystemDateTimeFormatter(locale: Locale): DateTimeFormatter = dateTimeFormatter
    .withSystemZone().withLocale(locale)
    ?: dateTimeFormatter

  /**
   * The returned function holds key, isUserBased and this service.
   */
  fun getDateFormatter(key: String, isUserBased: Boolean): (Long, AttributeContext) -> String =
    StructureDateTimeServiceGetDateFormatterClosure(key, isUserBased, this)

  companion object {

    @JvmStatic
    fun makeDateFieldCorrection(dateValue: Long, context: AttributeContext): Long {
      // The source zone is the JVM default and the target zone is the context's zone; the lambda
      // only supplies the function to store under this key.
      val timestampShiftFunction = AttributeUtil.getSavedInContext(context, "DateFieldTimestampCorrectionFunction") {
        val timeZone = context.timeZone
        getTimestampCorrectionFunctionFromJVMTZ(timeZone)
      }
      return timestampShiftFunction!!.applyAsLong(dateValue)
    }

    @JvmStatic
    fun makePortfolioDateFieldCorrection(dateValue: Long, context: AttributeContext, fromTZ: TimeZone, toTZ: TimeZone): Long {
      // This key is separate from the one used by makeDateFieldCorrection, and both zones come
      // from the caller rather than the context.
      val timestampShiftFunction = AttributeUtil.getSavedInContext(context, "PortfolioTimestampCorrectionFunction") {
        getTimestampCorrectionFunction(fromTZ, toTZ)
      }
      return timestampShiftFunction!!.applyAsLong(dateValue)
    }

    @JvmStatic
    fun toLocalDate(timestamp: Long, timeZoneId: String): LocalDate =
      toLocalDate(timestamp, ZoneId.of(timeZoneId))

    @JvmStatic
    fun toLocalDate(date: Date, timeZoneId: ZoneId): LocalDate =
      toLocalDate(date.time, timeZoneId)

    @JvmStatic
    fun toLocalDate(timestamp: Long, timeZoneId: ZoneId): LocalDate =
      Instant.ofEpochMilli(timestamp).atZone(timeZoneId).toLocalDate()

    @JvmStatic
    fun toDate(localDate: LocalDate): Long {
      // Midnight is taken in the JVM default zone, so the same LocalDate gives different millis on
      // hosts with different default zones.
      return localDate.atStartOfDay(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli()
    }

    @JvmStatic
    fun toLocalDateTime(date: java.util.Date, timeZoneId: ZoneId): LocalDateTime =
        LocalDateTime.ofInstant(date.toInstant(), timeZoneId)

    // Maps a timestamp to the start of the same calendar day (as seen in sourceTZ) in targetTZ
    @JvmStatic
    fun getTimestampCorrectionFunction(sourceTZ: TimeZone, targetTZ: TimeZone) = LongUnaryOperator { timestamp ->
      Instant.ofEpochMilli(timestamp)
        .atZone(sourceTZ.toZoneId())
        .toLocalDate()
        .atStartOfDay(targetTZ.toZoneId())
        .toInstant()
        .toEpochMilli()
    }

    @JvmStatic
    fun getTimestampCorrectionFunctionFromJVMTZ(targetTZ: TimeZone): LongUnaryOperator {
      val sourceTZ = TimeZone.getDefault()
      return getTimestampCorrectionFunction(sourceTZ, targetTZ)
    }

    // Example: with target UTC+3 and input 23:30 UTC on day D, the UTC date is D, so the result is
    // 00:00 of D in UTC+3, which is 21:00 UTC on D-1.
    @JvmStatic
    fun getTimestampCorrectionFunctionFromUTC(targetTZ: TimeZone): LongUnaryOperator {
      val sourceTZ = TimeZone.getTimeZone("UTC")
      return getTimestampCorrectionFunction(sourceTZ, targetTZ)
    }

    @JvmStatic
    fun getTimestampCorrectionFunctionToJVMTZ(sourceTZ: TimeZone): LongUnaryOperator {
      val targetTZ = TimeZone.getDefault()
      return getTimestampCorrectionFunction(sourceTZ, targetTZ)
    }
  }

}

/*
 * Formats epoch-millisecond timestamps as Jira date strings and converts them to local dates or
 * times. It also shifts a timestamp so that the calendar day seen in one time zone starts at
 * midnight in another. The formatter lambda and both correction helpers store their built object
 * in the AttributeContext through AttributeUtil.getSavedInContext. Each one is therefore built on
 * first use for a given key and reused for later values in that context. Every correction function
 * is built by getTimestampCorrectionFunction, using the JVM default zone or UTC as one side.
 */
package com.almworks.jira.structure

import com.almworks.jira.structure.api.attribute.loader.AttributeContext
import com.almworks.structure.commons.util.AttributeUtil
import com.atlassian.jira.datetime.DateTimeFormatter
import com.atlassian.jira.datetime.DateTimeStyle
import com.atlassian.jira.user.ApplicationUser
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.function.LongUnaryOperator

/**
 * Context key for the cached shift from the JVM default zone to the context's time zone.
 */
private const val USER_SHIFT_FUNCTION_KEY = "DateFieldTimestampCorrectionFunction"
/**
 * Separate context key, so the portfolio shift is cached apart from the date-field shift.
 */
private const val PORTFOLIO_USER_SHIFT_FUNCTION_KEY = "PortfolioTimestampCorrectionFunction"

class StructureDateTimeService(private val dateTimeFormatter: DateTimeFormatter) {
    fun getUserDateTimeFormatter(user: ApplicationUser?): DateTimeFormatter {
        // Uses the injected formatter when forUser gives null.
        return dateTimeFormatter.forUser(user) ?: dateTimeFormatter
    }

    fun getSystemDateTimeFormatter(locale: Locale): DateTimeFormatter {
        return dateTimeFormatter.withSystemZone().withLocale(locale) ?: dateTimeFormatter
    }

    /**
     * The cache is keyed only by key, so the isUserBased value seen first for a key fixes the
     * formatter for that context. User-based and system-based formatters therefore need different
     * keys.
     */
    fun getDateFormatter(key: String, isUserBased: Boolean): (unixTimestamp: Long, context: AttributeContext) -> String = { unixTimestamp: Long, context: AttributeContext ->
        // the formatter is built once per context and cached under the given key
        val loaderDTFormatter = AttributeUtil.getSavedInContext(context, key) {
            if (isUserBased) {
                getUserDateTimeFormatter(context.user).withStyle(DateTimeStyle.DATE)
            } else {
                getSystemDateTimeFormatter(context.locale).withStyle(DateTimeStyle.DATE)
            }
        }
        loaderDTFormatter.format(Date(unixTimestamp))
    }

    companion object {
        @JvmStatic
        fun makeDateFieldCorrection(dateValue: Long, context: AttributeContext): Long {
            val timestampShiftFunction = AttributeUtil.getSavedInContext(context, USER_SHIFT_FUNCTION_KEY) {
                getTimestampCorrectionFunctionFromJVMTZ(context.timeZone)
            }!!
            return timestampShiftFunction.applyAsLong(dateValue)
        }

        @JvmStatic
        fun makePortfolioDateFieldCorrection(dateValue: Long, context: AttributeContext, isDateShifted: Boolean): Long {
            val timestampShiftFunction = AttributeUtil.getSavedInContext(context, PORTFOLIO_USER_SHIFT_FUNCTION_KEY) {
                // This choice is made only when the function is first cached, so a later call in
                // the same context with a different isDateShifted still gets the first function.
                val zone = if (isDateShifted) context.timeZone else TimeZone.getDefault()
                getTimestampCorrectionFunctionFromUTC(zone)
            }!!
            return timestampShiftFunction.applyAsLong(dateValue)
        }

        @JvmStatic
        fun toLocalDate(timestamp: Long, timeZoneId: String): LocalDate {
            val zoneId = ZoneId.of(timeZoneId)
            return toLocalDate(timestamp, zoneId)
        }

        @JvmStatic
        fun toLocalDate(date: Date, timeZoneId: ZoneId): LocalDate {
            return toLocalDate(date.time, timeZoneId)
        }

        @JvmStatic
        fun toLocalDate(timestamp: Long, timeZoneId: ZoneId): LocalDate {
            // Gives the calendar date at that instant as seen in the given zone.
            val toLocalDate = Instant.ofEpochMilli(timestamp).atZone(timeZoneId).toLocalDate()
            return toLocalDate
        }

        @JvmStatic
        fun toDate(localDate: LocalDate): Long {
            // Returns the instant of local midnight in the JVM default zone.
            return localDate.atStartOfDay(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli()
        }

        @JvmStatic
        fun toLocalDateTime(date: Date, timeZoneId: ZoneId): LocalDateTime {
            // Wall-clock date and time in the given zone, with the zone itself dropped.
            val ofInstant = LocalDateTime.ofInstant(date.toInstant(), timeZoneId)
            return ofInstant
        }

        // Maps a timestamp to the start of the same calendar date (as seen in sourceTZ) in targetTZ
        @JvmStatic
        fun getTimestampCorrectionFunction(sourceTZ: TimeZone, targetTZ: TimeZone): LongUnaryOperator = LongUnaryOperator { timestamp ->
            Instant.ofEpochMilli(timestamp)
                    .atZone(sourceTZ.toZoneId())
                    .toLocalDate()
                    .atStartOfDay(targetTZ.toZoneId()).toInstant()
                    .toEpochMilli()
        }

        @JvmStatic
        fun getTimestampCorrectionFunctionFromJVMTZ(targetTZ: TimeZone): LongUnaryOperator {
            return getTimestampCorrectionFunction(TimeZone.getDefault(), targetTZ)
        }

        /**
         * Example: with a target zone at UTC-5, a timestamp at 02:00 UTC falls on day D in UTC. It
         * maps to midnight of D at UTC-5, which is 05:00 UTC on D.
         */
        @JvmStatic
        fun getTimestampCorrectionFunctionFromUTC(targetTZ: TimeZone): LongUnaryOperator {
            return getTimestampCorrectionFunction(TimeZone.getTimeZone("UTC"), targetTZ)
        }

        @JvmStatic
        fun getTimestampCorrectionFunctionToJVMTZ(sourceTZ: TimeZone): LongUnaryOperator {
            // The reverse direction: the day seen in sourceTZ becomes midnight of that day in the
            // JVM default zone.
            return getTimestampCorrectionFunction(sourceTZ, TimeZone.getDefault())
        }
    }
}

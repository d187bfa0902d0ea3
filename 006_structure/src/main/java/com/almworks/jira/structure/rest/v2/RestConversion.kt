package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.art.DateTimeValue
import com.almworks.jira.structure.art.DateValue
import com.almworks.jira.structure.art.DoubleValue
import com.almworks.jira.structure.art.DurationValue
import com.almworks.jira.structure.art.LongListValue
import com.almworks.jira.structure.art.StringListValue
import com.almworks.jira.structure.art.StringValue
import com.almworks.jira.structure.art.TextValue
import com.almworks.jira.structure.art.UserValue
import com.atlassian.jira.user.util.UserManager

import java.sql.Timestamp
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/**
 * Any Number subtype is accepted, so later narrowing may truncate: 3.9 becomes 3 as a Long.
 */
private fun takeNumber(value: Any): Number {
  return when (value) {
    is Number -> value
    else -> throw wrongNumber(value)
  }
}

/**
 * A null element or a non-number element fails the whole list, and the error carries the whole
 * list rather than the bad element.
 */
fun takeLongArray(value: Any): List<Long> {
  return when (value) {
    is List<*> -> value.map { element ->
      element?.let(::takeNumber)?.toLong() ?: throw wrongLongArray(value)
    }
    else -> throw wrongLongArray(value)
  }
}

/**
 * A null element or a non-string element fails the whole list.
 */
fun takeStringList(value: Any): List<String> {
  return when (value) {
    is List<*> -> value.map { element ->
      element?.let(::takeString) ?: throw wrongStringArray(value)
    }
    else -> throw wrongStringArray(value)
  }
}

fun takeString(value: Any): String {
  return when (value) {
    is String -> value
    else -> throw wrongString(value)
  }
}

fun takeLong(value: Any): Long = takeNumber(value).toLong()

fun takeDouble(value: Any) = takeNumber(value).toDouble()

/**
 * Blank input means the value was cleared, so it gives null rather than an error.
 */
fun takeDateTime(value: Any, userZoneId: ZoneId, systemZoneId: ZoneId): LocalDateTime? {
  return when (value) {
    is String -> {
      if (value.isBlank()) {
        null
      } else {
        val localDateTime = try {
          LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        } catch (ex: DateTimeParseException) {
          throw wrongDate(value)
        }
        // The input is read as local time in the user's zone and returned as local time in the
        // system zone. For example, 10:00 in UTC+3 becomes 07:00 when the system zone is UTC.
        val zonedDateTime = localDateTime.atZone(userZoneId)
        zonedDateTime.withZoneSameInstant(systemZoneId).toLocalDateTime()
      }
    }
    else -> throw wrongDate(value)
  }
}

fun takeDate(value: Any): LocalDate? {
  return when (value) {
    is String -> {
      if (value.isBlank()) {
        null
      } else {
        try {
          LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE)
        } catch (ex: DateTimeParseException) {
          throw wrongDate(value)
        }
      }
    }
    else -> throw wrongDate(value)
  }
}

/**
 * The value is epoch milliseconds, and a fractional number is truncated.
 */
fun takeDateTimeValue(value: Any?): DateTimeValue? {
  return takeTimestamp(value)?.let { DateTimeValue(it) }
}

/**
 * A blank or malformed string makes LocalDate.parse throw DateTimeParseException, not TakeError,
 * unlike takeDate.
 */
fun takeDateValue(value: Any?): DateValue? {
  return value?.let(::takeString)?.let { DateValue(LocalDate.parse(it)) }
}

fun takeDoubleValue(value: Any?): DoubleValue? = value?.let(::takeDouble)?.let { DoubleValue(it) }

fun takeStringValue(value: Any?): StringValue? = value?.let(::takeString)?.let { StringValue(it) }

fun takeTextValue(value: Any?): TextValue? = value?.let(::takeString)?.let { TextValue(it) }

fun takeUserValue(value: Any?, userManager: UserManager): UserValue? {
  // An unknown user key gives null instead of an error.
  return value?.let(::takeString)?.let { userManager.getUserByKey(it)?.let { user -> UserValue(user) } }
}

fun takeDurationValue(value: Any?): DurationValue? = value?.let(::takeLong)?.let { DurationValue(it) }

fun takeLongListValue(value: Any?): LongListValue? = value?.let(::takeLongArray)?.let { LongListValue(it) }

fun takeStringListValue(value: Any?): StringListValue? = value?.let(::takeStringList)?.let { StringListValue(it) }

private fun takeTimestamp(value: Any?): Timestamp? {
  return if (value != null)
    Timestamp(takeLong(value))
  else
    null
}

/**
 * The i18n key names the message, and the offending value is kept as its argument.
 */
private fun takeError(i18n: String, value: Any?): TakeError {
  return TakeError(i18n, value)
}

private fun wrongNumber(value: Any?) = takeError("s.artificial.edit.error.wrong-number-format", value)

private fun wrongLongArray(value: Any?) = takeError("s.artificial.edit.error.wrong-long-array-format", value)

private fun wrongStringArray(value: Any?) = takeError("s.artificial.edit.error.wrong-string-array-format", value)

private fun wrongString(value: Any?) = takeError("s.artificial.edit.error.wrong-string-format", value)

private fun wrongDate(value: Any?) = takeError("s.artificial.edit.error.wrong-date-format", value)

/*
 * Converts loosely typed values decoded from REST requests into typed Kotlin values and into the
 * art value wrappers. The plain take* extensions check the runtime type and throw TakeError with
 * an i18n message key and the offending value. The take*Value extensions return null for null
 * input and otherwise delegate to them before wrapping. Numbers are accepted as any Number and
 * narrowed, and dates arrive as ISO text, where a blank string means no value.
 */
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
 * All numeric conversions go through this check, and non-numbers fail with the wrong-number key.
 */
private fun takeNumber(value: Any): Number {
  return when (value) {
    is Number -> value
    else -> throw wrongNumber(value)
  }
}

/**
 * A null element fails the whole list with the long-array error, while a non-numeric element fails
 * through takeNumber with the wrong-number error.
 */
fun Any.takeLongArray(): List<Long> {
  return when (this) {
    is List<*> -> this.map { element ->
      element?.let(::takeNumber)?.toLong() ?: throw wrongLongArray(this)
    }
    else -> throw wrongLongArray(this)
  }
}

/**
 * A null element reports the string-array error against the whole list, while a non-String element
 * reports the single-string error.
 */
fun Any.takeStringList(): List<String> {
  return when (this) {
    is List<*> -> this.map { element ->
      element?.takeString() ?: throw wrongStringArray(this)
    }
    else -> throw wrongStringArray(this)
  }
}

fun Any.takeString(): String {
  return when (this) {
    is String -> this
    else -> throw wrongString(this)
  }
}

/**
 * Any Number subtype passes, so fractions are truncated: 3.7 becomes 3.
 */
fun Any.takeLong(): Long = takeNumber(this).toLong()

fun Any.takeDouble() = takeNumber(this).toDouble()

fun Any.takeDateTime(userZoneId: ZoneId, systemZoneId: ZoneId): LocalDateTime? {
  val value = this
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
        // The text is read as wall-clock time in the user's zone and re-expressed in the system
        // zone, so 10:00 at UTC+2 becomes 08:00 when the system zone is UTC.
        val zonedDateTime = localDateTime.atZone(userZoneId)
        zonedDateTime.withZoneSameInstant(systemZoneId).toLocalDateTime()
      }
    }
    else -> throw wrongDate(value)
  }
}

fun Any.takeDate(): LocalDate? {
  val value = this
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

fun Any?.takeDateTimeValue(): DateTimeValue? {
  // A numeric value is taken as milliseconds since the epoch, as java.sql.Timestamp expects.
  return takeTimestamp(this)?.let { DateTimeValue(it) }
}

fun Any?.takeDateValue(): DateValue? {
  // Parses the string with LocalDate.parse and its default ISO local-date format.
  return this?.takeString()?.let { DateValue(LocalDate.parse(it)) }
}

fun Any?.takeDoubleValue(): DoubleValue? = this?.takeDouble()?.let { DoubleValue(it) }

fun Any?.takeStringValue(): StringValue? = this?.takeString()?.let { StringValue(it) }

fun Any?.takeTextValue(): TextValue? = this?.takeString()?.let { TextValue(it) }

fun Any?.takeUserValue(userManager: UserManager): UserValue? {
  // Yields null, not an error, when no user has the given key.
  return this?.takeString()?.let { userManager.getUserByKey(it)?.let { user -> UserValue(user) } }
}

fun Any?.takeDurationValue(): DurationValue? = this?.takeLong()?.let { DurationValue(it) }

fun Any?.takeLongListValue(): LongListValue? = this?.takeLongArray()?.let { LongListValue(it) }

fun Any?.takeStringListValue(): StringListValue? = this?.takeStringList()?.let { StringListValue(it) }

private fun takeTimestamp(value: Any?): Timestamp? {
  return if (value != null)
    Timestamp(value.takeLong())
  else
    null
}

/**
 * Only builds the exception; the callers throw it.
 */
private fun takeError(i18n: String, value: Any?): TakeError {
  return TakeError(i18n, value)
}

private fun wrongNumber(value: Any?) = takeError("s.artificial.edit.error.wrong-number-format", value)

private fun wrongLongArray(value: Any?) = takeError("s.artificial.edit.error.wrong-long-array-format", value)

private fun wrongStringArray(value: Any?) = takeError("s.artificial.edit.error.wrong-string-array-format", value)

private fun wrongString(value: Any?) = takeError("s.artificial.edit.error.wrong-string-format", value)

private fun wrongDate(value: Any?) = takeError("s.artificial.edit.error.wrong-date-format", value)

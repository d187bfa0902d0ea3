/*
 * Converts an optional yyyy-MM-dd date string into epoch milliseconds at 09:00 in the given time
 * zone, and turns a badly formatted string into InvalidDataException.
 */
package com.almworks.cfd.rest

import com.almworks.structure.commons.rest.InvalidDataException

import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.TimeZone

fun parseDate(date: String?, timeZone: TimeZone): Long? {
    // Null or blank input gives null instead of an error.
    if (date == null || date.isBlank()) return null
    return try {
        LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            .atTime(9, 0).atZone(timeZone.toZoneId()).toInstant().toEpochMilli()
    } catch (e: DateTimeException) {
        throw InvalidDataException("cannot parse target date $date")
    }
}

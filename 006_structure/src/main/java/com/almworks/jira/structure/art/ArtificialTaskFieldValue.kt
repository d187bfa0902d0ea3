/*
 * A typed field value with accessors that convert only compatible subtypes and return null for any
 * other. Callers pick an accessor for the type they expect and treat null as a mismatch.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.art.storage.ArtificialTaskFieldValueType
import com.atlassian.jira.user.ApplicationUser
import java.sql.Timestamp
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.TimeZone

/**
 * A value of an information field on an artificial task.
 */
sealed class ArtificialTaskFieldValue {
    abstract val type: ArtificialTaskFieldValueType
    abstract val value: Any

    abstract fun toJsonParam(): Any

    /**
     * A double is cut toward zero, so 2.9 becomes 2; durations and all other subtypes give null.
     */
    fun asLong(): Long? = when (this) {
        is DoubleValue -> value.toLong()
        is LongValue -> value
        else -> null
    }

    fun asDouble(): Double? = when (this) {
        is DoubleValue -> value
        is LongValue -> value.toDouble()
        else -> null
    }

    /**
     * For a user this yields the user's key, not a display name; text values give null here and
     * need asText.
     */
    fun asString(): String? = when (this) {
        is StringValue -> value
        is UserValue -> value.key
        else -> null
    }

    fun asText(): String? = when (this) {
        is TextValue -> value
        else -> null
    }

    fun asUser(): ApplicationUser? = when (this) {
        is UserValue -> value
        else -> null
    }

    /**
     * A date becomes midnight of that day in the JVM default zone, so the same date maps to
     * different instants on servers in different zones.
     */
    fun asTimestamp(): Timestamp? = when (this) {
        // date is sensitive to time zone -> use 00:00:00 in the current time zone
        is DateValue -> value.atStartOfDay(TimeZone.getDefault().toZoneId()).toInstant().toEpochMilli()
            .let(::Timestamp)

        is DateTimeValue -> value
        else -> null
    }

    fun asLocalDate(): LocalDate? = when (this) {
        is DateValue -> value
        else -> null
    }

    /**
     * Only date-times convert here; a date gives null rather than midnight.
     */
    fun asLocalDateTime(): LocalDateTime? = when (this) {
        is DateTimeValue -> value.toLocalDateTime()
        else -> null
    }

    fun asLongList(): List<Long>? = when (this) {
        is LongListValue -> value
        else -> null
    }

    fun asStringList(): List<String>? = when (this) {
        is StringListValue -> value
        else -> null
    }

}

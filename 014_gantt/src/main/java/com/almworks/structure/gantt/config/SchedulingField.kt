package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.attributes.ManualDateTime
import com.almworks.structure.gantt.attributes.ZoneType
import com.atlassian.annotations.PublicApi
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.function.Predicate

/**
 * A date field that a bar's start, finish or milestone is read from and written to.
 *
 * A date-only field holds a day, at the start of that day in [defaultZone]. The gantt takes a finish as
 * the moment the work ends, so a date-only finish is read as the start of the next day and written back
 * as the day before a day start. A date-time field holds an instant; when [doShiftOfTimes] is set (the
 * other side of the bar is date-only), its times are trimmed to day boundaries as well.
 */
@PublicApi
class SchedulingField(
    val spec: AttributeSpec<Long>?,
    val isDateOnly: Boolean,
    val kind: SchedulingKind,
    private val doShiftOfTimes: Boolean,
    private val defaultZone: ZoneId,
    val isPortfolioBacked: Boolean
) {
    enum class SchedulingKind { START, FINISH, MILESTONE }

    val isStart: Boolean get() = kind == SchedulingKind.START
    val isFinish: Boolean get() = kind == SchedulingKind.FINISH

    fun shouldTrim(): Boolean = doShiftOfTimes

    /**
     * The value of the issue field, stored as [instant]. A date-only value is taken as a day in [zone]
     * (the zone the field's dates are written in, [defaultZone] if not given).
     */
    @JvmOverloads
    fun fromJira(instant: Instant, zone: ZoneId? = null): ManualDateTime =
        if (isDateOnly) {
            // The day the instant falls on in the given zone, or in defaultZone.
            val local = instant.atZone(zone ?: defaultZone).toLocalDateTime()
            // A date-only finish on day D reads as D+1 at 00:00. The value is floating, so it
            // takes the resource zone later without a shift.
            ManualDateTime(local.with(if (isFinish) NextDayAdjuster() else Trimmer.DAY_START.adjuster), ZoneType.FLOATING)
        } else {
            // Kept as UTC wall time; convertToResourceZone shifts it into the resource zone.
            ManualDateTime(LocalDateTime.ofInstant(instant, ZoneOffset.UTC), ZoneType.UTC)
        }

    /** The value as it was read from the issue, before any conversion. */
    fun rawJiraValue(instant: Instant): ZonedDateTime = instant.atZone(defaultZone)

    /**
     * The value to write into the issue field for the bar's [dateTime]: the day of a date-only field
     * (start and milestone trimmed by [trimmer] in the resource zone), or the instant, trimmed by
     * [trimmer] in the resource zone when times are shifted.
     */
    fun toJira(dateTime: ZonedDateTime, resourceZone: ZoneId, trimmer: Trimmer): ZonedDateTime {
        val inResourceZone = dateTime.withZoneSameInstant(resourceZone)
        return if (isDateOnly) {
            val local = inResourceZone.toLocalDateTime()
            // A finish at D+1 00:00 is written back as D. A start or milestone is trimmed to its
            // day.
            val day = if (isFinish) local.with(MaybePrevDayAdjuster()) else local.with(trimmer.adjuster)
            // Stored at the start of the day in defaultZone, whatever the resource zone.
            day.toLocalDate().atStartOfDay(defaultZone)
        } else if (shouldTrim()) {
            inResourceZone.with(trimmer.adjuster)
        } else {
            // Untouched, in its own zone.
            dateTime
        }
    }

    /** The value kept in the gantt's own storage: the same form the issue field holds. */
    fun toAo(dateTime: ZonedDateTime): ZonedDateTime =
        if (isDateOnly) toJira(dateTime, dateTime.zone, Trimmer.DAY_START) else dateTime

    /**
     * Read with defaultZone, the same as a value read from the issue.
     */
    fun fromAo(instant: Instant): ManualDateTime = fromJira(instant)

    fun convertToResourceZone(value: ManualDateTime, resourceZone: ZoneId): ManualDateTime =
        when (value.type) {
            ZoneType.RESOURCE -> value
            // The wall-clock time stays the same; only its zone is fixed.
            ZoneType.FLOATING -> ManualDateTime(value.dateTime, ZoneType.RESOURCE)
            // The instant is kept; the wall-clock time changes to the resource zone's.
            ZoneType.UTC -> ManualDateTime(
                value.dateTime.atOffset(ZoneOffset.UTC).atZoneSameInstant(resourceZone).toLocalDateTime(), ZoneType.RESOURCE
            )
        }

    /**
     * The value in the resource zone; trimmed to a day boundary when times are shifted, unless it comes
     * from a sprint, whose dates are kept as they are.
     */
    fun convertZoneAndTrim(value: ManualDateTime?, isSprintUsed: Boolean, resourceZone: ZoneId): ManualDateTime? {
        if (value == null) return null
        val converted = convertToResourceZone(value, resourceZone)
        // Sprint values are kept as they are. Date-only values were already trimmed when read, and
        // unshifted times need no trimming.
        if (isSprintUsed || isDateOnly || !shouldTrim()) return converted
        val trimmer = if (isFinish) Trimmer.MAYBE_NEXT_DAY_START else Trimmer.DAY_START
        return ManualDateTime(converted.dateTime.with(trimmer.adjuster), ZoneType.RESOURCE)
    }

    /**
     * Tells whether a value read back from the issue (in the resource zone) is the [expected] one
     * written: the same minute, as the issue field keeps no seconds.
     */
    fun getUpdateValidatorJira(expected: ZonedDateTime, resourceZone: ZoneId): Predicate<LocalDateTime> {
        // The expected value goes through the same read path as an issue value, so a date-only
        // finish compares as the next day's start.
        val expectedLocal = convertToResourceZone(fromJira(expected.toInstant()), resourceZone).dateTime
            .truncatedTo(ChronoUnit.MINUTES)
        return Predicate { it.truncatedTo(ChronoUnit.MINUTES) == expectedLocal }
    }
}

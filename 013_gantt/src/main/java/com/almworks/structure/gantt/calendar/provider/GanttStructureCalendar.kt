/*
 * Exposes a WorkCalendar to Structure as a Calendar fixed to one time zone. Each duration query
 * builds an availability index over the requested interval and reads the work in that interval
 * from it.
 */
package com.almworks.structure.gantt.calendar.provider

import com.almworks.jira.structure.api.calendar.Calendar
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.calendar.ZonedCalendar
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexImpl
import com.almworks.structure.gantt.calendar.index.WorkCalendarIndexFactory
import com.almworks.structure.gantt.resources.ResourceAvailability

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

class GanttStructureCalendar(workCalendar: WorkCalendar, private val zone: ZoneId) : Calendar {
    private val zonedCalendar = ZonedCalendar(workCalendar, zone)

    /**
     * Durations depend on the zone because both ends are turned into zone-local times before
     * indexing.
     */
    override fun isTimeZoneDependant(): Boolean {
        return true
    }

    /**
     * A new factory and index are built on every call, so nothing is cached between queries. The
     * index covers only the span from start to finish, both given as epoch milliseconds.
     */
    override fun getDuration(start: Long, finish: Long): Long {
        val indexFactory = WorkCalendarIndexFactory(
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(start), zone),
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(finish), zone))
        val index: AvailabilityIndexImpl = AvailabilityIndexImpl(
            indexFactory.getForCalendar(zonedCalendar),
            ResourceAvailability.constAvailability(100),
            zone,
            null,
            Double.MAX_VALUE)
        // The result is whatever the index reports as work between the two instants.
        return index.getWork(start, finish)
    }
}

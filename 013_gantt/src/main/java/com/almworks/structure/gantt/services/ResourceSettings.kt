package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag
import com.almworks.structure.gantt.calendar.WorkCalendar
import com.almworks.structure.gantt.resources.ResourceAllocation
import com.almworks.structure.gantt.resources.ResourceAvailability
import java.time.ZoneId

/**
 * What the chart sends about one resource: its name, work calendar, zone, availability, how it is
 * allocated on the timeline and in the backlog, and its sandbox flags.
 */
data class ResourceSettings(
    val name: String,
    val workCalendar: WorkCalendar,
    val zoneId: ZoneId,
    val availability: ResourceAvailability,
    val allocation: ResourceAllocation,
    val sandboxFlags: AttributeFlags<ResourceSandboxFlag>,
)

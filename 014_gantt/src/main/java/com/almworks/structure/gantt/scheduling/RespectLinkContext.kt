/*
 * Groups six collaborators into one value passed as a unit: service provider, assembly, updater,
 * and the zone, calendar and availability-index providers. As a data class it gets equals,
 * hashCode and copy over all six fields.
 */
package com.almworks.structure.gantt.scheduling

import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider
import com.almworks.structure.gantt.config.GanttServiceProvider
import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.services.GanttUpdater
import com.atlassian.annotations.PublicApi

@PublicApi
data class RespectLinkContext(
        val serviceProvider: GanttServiceProvider<*, *>,
        val assembly: GanttAssembly,
        val updater: GanttUpdater,
        val zoneProvider: ZoneProvider,
        val calendarProvider: ResourceCalendarProvider,
        val availabilityIndexProvider: AvailabilityIndexProvider
)

/*
 * Bundles the services a leveling run needs into one object so they travel together: the scheduler
 * factory and fallback enabler, the scheduling constraint, resource settings, availability and
 * timeline indexes, item id resolution, and resolvers for max capacity, leveling priority and
 * resolution. It holds only references and does no work of its own, and every field is read-only
 * after construction.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.SchedulingConstraint
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider
import com.almworks.structure.gantt.config.LevelingPriorityResolver
import com.almworks.structure.gantt.config.MaxCapacityResolver
import com.almworks.structure.gantt.resources.ResourceSettingsProvider
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactory
import com.almworks.structure.gantt.services.ResolutionProvider
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

class LevelingContext(
        val graphSchedulerFactory: GraphSchedulerFactory,
        val resourceSettingsProvider: ResourceSettingsProvider,
        val constraint: SchedulingConstraint,
        val fallbackEnabler: FallbackSchedulerEnabler,
        val availabilityIndexProvider: AvailabilityIndexProvider,
        val itemIdResolver: GanttItemIdResolver,
        val timelineIndexProvider: TimelineIndexProvider,
        val maxCapacityResolver: MaxCapacityResolver,
        val levelingPriorityResolver: LevelingPriorityResolver,
        val resolutionProvider: ResolutionProvider
)

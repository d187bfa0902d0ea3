/*
 * Bundles the services that leveling draws on (scheduler factory, resource settings, calendar
 * indexes, id resolution, capacity, priority and resolution lookups) with one scheduling
 * constraint, so that they travel together as a single argument.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.SchedulingConstraint
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider
import com.almworks.structure.gantt.config.MaxCapacityResolver
import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactory
import com.almworks.structure.gantt.services.ResolutionProvider
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

/**
 * Every property is read-only, is set only through the constructor and has no default, so all
 * eleven dependencies must be supplied whenever a context is built.
 */
class LevelingContext(
  val graphSchedulerFactory: GraphSchedulerFactory,
  val resourceSettingsProvider: DefaultsAwareResourceSettingsProvider,
  val constraint: SchedulingConstraint,
  val fallbackEnabler: FallbackSchedulerEnabler,
  val availabilityIndexProvider: AvailabilityIndexProvider,
  val itemIdResolver: GanttItemIdResolver,
  val timelineIndexProvider: TimelineIndexProvider,
  val maxCapacityResolver: MaxCapacityResolver,
  val levelingPriorityProvider: LevelingPriorityProvider,
  val levelingPriorityResolver: LevelingPriorityResolver,
  val resolutionProvider: ResolutionProvider
)

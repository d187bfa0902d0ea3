package com.almworks.structure.gantt.resources;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.FixedDurationProvider;
import com.almworks.structure.gantt.RowEstimateProvider;
import com.almworks.structure.gantt.ScheduledGraph;
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider;
import com.almworks.structure.gantt.config.MaxCapacityResolver;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.atlassian.annotations.PublicApi;

import java.util.Map;

/**
 * Turns task assignments and schedules into per-resource timeline load and backlog effort.
 */
@PublicApi
public interface ResourceAllocationBuilder {
  /**
   * Allocate resources to tasks and populate allocation of resources to timeline
   *
   * @param graph                       current ScheduledGraph
   * @param assignments                 resource assignments in task hierarchy
   * @param zoneProvider                timezone of resource or default timezone
   * @param calendarProvider            calendar of resource or default calendar
   * @param availabilityIndexProvider   availability index with given timezone, calendar and ranges unavailable
   *                                    within given maxCapacity
   * @param maxCapacityResolver         resolver which allows to calculate maxCapacity for the task
   * @param estimateProvider            required to find out effort for the task
   * @param fixedDurationProvider       required to find out if task is fixed duration task
   * @return map of resource items to resource allocations
   */
  Map<ItemIdentity, ResourceAllocation> getAllocation(
    ScheduledGraph graph,
    Map<GanttId, Map<ItemIdentity, Integer>> assignments,
    ZoneProvider zoneProvider,
    ResourceCalendarProvider calendarProvider,
    AvailabilityIndexProvider availabilityIndexProvider,
    MaxCapacityResolver maxCapacityResolver,
    RowEstimateProvider estimateProvider,
    FixedDurationProvider fixedDurationProvider
  );
}

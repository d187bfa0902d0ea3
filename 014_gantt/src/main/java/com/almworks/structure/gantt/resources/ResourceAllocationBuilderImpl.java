/*
 * Works out, for each resource, how its capacity is used over time by scheduled tasks and how much
 * work backlog tasks add. getAllocation puts the providers into a helper, which walks scheduled
 * nodes and backlog nodes separately. Each walk goes through an AssignmentProcessor that adds to a
 * map keyed by resource identity. Timeline entries are weighted ranges, each paired with the
 * resource's availability index. These are merged, then cut to the resource's work calendar in its
 * zone and weighted by capacity. Backlog entries are summed milliseconds, and every resource found
 * in either map gets one ResourceAllocation.
 */
package com.almworks.structure.gantt.resources;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.FixedDurationProvider;
import com.almworks.structure.gantt.RowEstimateProvider;
import com.almworks.structure.gantt.ScheduledGraph;
import com.almworks.structure.gantt.TimestampRange;
import com.almworks.structure.gantt.calendar.CalendarIterator;
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider;
import com.almworks.structure.gantt.calendar.WorkCalendarIteratingException;
import com.almworks.structure.gantt.calendar.ZonedCalendar;
import com.almworks.structure.gantt.calendar.ZonedDateTimeRange;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider;
import com.almworks.structure.gantt.calendar.weighed.CapacityRangeMerger;
import com.almworks.structure.gantt.calendar.weighed.WeighedIndex;
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange;
import com.almworks.structure.gantt.config.MaxCapacityResolver;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.scheduling.GanttSchedule;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.atlassian.annotations.PublicApi;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

@PublicApi
public class ResourceAllocationBuilderImpl implements ResourceAllocationBuilder {

  /**
   * A fresh helper is built for each call, so no accumulated state carries over between calls.
   */
  @Override
  public Map<ItemIdentity, ResourceAllocation> getAllocation(
    ScheduledGraph graph,
    Map<GanttId, Map<ItemIdentity, Integer>> assignments,
    ZoneProvider zoneProvider,
    ResourceCalendarProvider calendarProvider,
    AvailabilityIndexProvider availabilityIndexProvider,
    MaxCapacityResolver maxCapacityResolver,
    RowEstimateProvider estimateProvider,
    FixedDurationProvider fixedDurationProvider
  ) {
    AllocationCalculationHelper allocationCalculationHelper = new AllocationCalculationHelper(
      zoneProvider,
      calendarProvider,
      availabilityIndexProvider,
      maxCapacityResolver,
      estimateProvider,
      fixedDurationProvider
    );
    return allocationCalculationHelper.calculateForGraph(graph, assignments);
  }

  /**
   * Callback that adds one task node's resource-to-percent assignment into a result map shared
   * across all nodes of one walk; T is the value kept per resource.
   */
  @FunctionalInterface
  private interface AssignmentProcessor<T> {
    void process(Node node, Map<ItemIdentity, Integer> assignment, Map<ItemIdentity, T> result);
  }

  private static class AllocationCalculationHelper {
    private final ZoneProvider myZoneProvider;
    private final ResourceCalendarProvider myCalendarProvider;
    private final AvailabilityIndexProvider myAvailabilityIndexProvider;
    private final MaxCapacityResolver myMaxCapacityResolver;
    private final RowEstimateProvider myEstimateProvider;
    private final FixedDurationProvider myFixedDurationProvider;


    private AllocationCalculationHelper(
      ZoneProvider zoneProvider,
      ResourceCalendarProvider calendarProvider,
      AvailabilityIndexProvider availabilityIndexProvider,
      MaxCapacityResolver maxCapacityResolver,
      RowEstimateProvider estimateProvider,
      FixedDurationProvider fixedDurationProvider
    ) {
      myZoneProvider = zoneProvider;
      myCalendarProvider = calendarProvider;
      myAvailabilityIndexProvider = availabilityIndexProvider;
      myMaxCapacityResolver = maxCapacityResolver;
      myEstimateProvider = estimateProvider;
      myFixedDurationProvider = fixedDurationProvider;
    }

    /**
     * Scheduled nodes feed the timeline map and backlog nodes feed the backlog map. A resource
     * found in only one map gets an empty range list or a backlog of 0 for the other.
     */
    private Map<ItemIdentity, ResourceAllocation> calculateForGraph(
      ScheduledGraph graph,
      Map<GanttId, Map<ItemIdentity, Integer>> assignments
    ) {
      Map<ItemIdentity, Collection<Pair<WeighedTimestampRange, AvailabilityIndex>>> timelineAllocationMap =
        groupByResource(graph.getScheduledNodes(), assignments, timelineAllocationProcessor(graph));
      Map<ItemIdentity, Long> backlogAllocationMap = groupByResource(graph.getBacklogNodes(), assignments, backlogAssignmentProcessor());

      // Sets.union is a view over both key sets; both maps are complete at this point, so each
      // resource is visited exactly once.
      Sets.SetView<ItemIdentity> resourceIds = Sets.union(timelineAllocationMap.keySet(), backlogAllocationMap.keySet());
      Map<ItemIdentity, ResourceAllocation> result = Maps.newHashMapWithExpectedSize(resourceIds.size());
      resourceIds.forEach(resourceId -> {
        List<WeighedTimestampRange> allocationRanges = mergeAndApplyCalendar(
          resourceId,
          timelineAllocationMap.getOrDefault(resourceId, Collections.emptyList())
        );
        long backlogAllocation = backlogAllocationMap.getOrDefault(resourceId, 0L);
        result.put(resourceId, new ResourceAllocation(allocationRanges, backlogAllocation));
      });
      return result;
    }

    /**
     * Availability indexes are resolved for every assigned resource at the task's max capacity
     * before the schedule is checked. A node with no valid schedule therefore adds nothing to the
     * result.
     */
    private AssignmentProcessor<Collection<Pair<WeighedTimestampRange, AvailabilityIndex>>> timelineAllocationProcessor(
      ScheduledGraph graph
    ) {
      return (node, assignment, result) -> {
        double taskMaxCapacity = myMaxCapacityResolver.resolveMaxCapacity(node);
        // Keys come from the assignment's key set and are unique, so toMap cannot hit a duplicate
        // key.
        Map<ItemIdentity, AvailabilityIndex> availabilityIndexMap = assignment.keySet().stream().collect(
          Collectors.toMap(
            Function.identity(),
            resourceId -> myAvailabilityIndexProvider.getAvailabilityIndex(
              resourceId,
              taskMaxCapacity
            )
          )
        );

        GanttSchedule schedule = graph.getValidSchedule(node);
        if (schedule != null) {
          long start = schedule.getStart(TimeAxis.STRAIGHT);
          long finish = schedule.getFinish(TimeAxis.STRAIGHT);

          // The distributor is given, for each resource, the work its availability index reports
          // between start and finish, plus the fixed-duration flag. It turns the integer percents
          // into float shares of the estimate.
          AssignmentDistributor assignmentDistributor = new EvenAssignmentDistributor(
            resourceId -> availabilityIndexMap.get(resourceId).getWork(start, finish),
            myFixedDurationProvider.isFixedDuration(node.getRowId())
          );
          Duration estimate = myEstimateProvider.getEstimate(node.getRowId());
          Map<ItemIdentity, Float> newAssignment = assignmentDistributor.distributeAssignment(
            assignment,
            estimate
          );

          // Each resource's share becomes one weighted range covering the whole schedule. The
          // range is paired with that resource's index so capacity can be applied later to each
          // calendar slice.
          newAssignment.forEach((resourceItemId, percents) -> {
            AvailabilityIndex availabilityIndex = availabilityIndexMap.get(resourceItemId);

            // compute creates the list the first time a resource is seen and appends to it for
            // later tasks.
            result.compute(resourceItemId, (id, oldValue) -> {
              Collection<Pair<WeighedTimestampRange, AvailabilityIndex>> list = oldValue != null ? oldValue : new ArrayList<>();

              list.add(Pair.of(new WeighedTimestampRange(start, finish, percents), availabilityIndex));
              return list;
            });
          });
        }
      };
    }

    /**
     * Sums, for each resource, the part of each backlog task's estimate given by its percent;
     * schedules and calendars play no part here.
     */
    private AssignmentProcessor<Long> backlogAssignmentProcessor() {
      return (node, assignment, result) -> {
        Duration estimate = myEstimateProvider.getEstimate(node.getRowId());
        assignment.forEach((resourceItemId, percents) -> {
          // divides by 100 before multiplying by the percentage
          long assignedMillis = estimate.toMillis() / 100 * percents;
          // Merging with Long::sum adds up the shares of all tasks assigned to the same resource.
          result.merge(resourceItemId, assignedMillis, Long::sum);
        });
      };
    }


    /**
     * Only TASK bars without a resource error are used. Each GanttId is handled once, by the first
     * node seen with it, and nodes with no entry in assignments are skipped.
     */
    @NotNull
    private <T> Map<ItemIdentity, T> groupByResource(Collection<? extends Node> nodes, Map<GanttId, Map<ItemIdentity, Integer>> assignments, AssignmentProcessor<T> assignmentProcessor) {
      Map<ItemIdentity, T> result = new HashMap<>();
      Set<GanttId> processed = new HashSet<>();
      nodes.stream()
        .filter(node -> node.getBarType() == BarType.TASK && !node.hasResourceError())
        .forEach(node -> {
          GanttId identity = node.getIdentity();
          if (!processed.add(identity)) {
            return;
          }

          Map<ItemIdentity, Integer> assignment = assignments.get(identity);
          if (assignment != null) {
            assignmentProcessor.process(node, assignment, result);
          }
        });
      return result;
    }

    /**
     * Overlapping weighted ranges are merged into a multimap from each range to the weighted
     * indexes that cover it. Ranges are then sorted by start and expanded through the resource's
     * own calendar and zone, so the output list is in time order.
     */
    private List<WeighedTimestampRange> mergeAndApplyCalendar(
      ItemIdentity resourceItemId,
      Collection<Pair<WeighedTimestampRange, AvailabilityIndex>> ranges
    ) {
      Multimap<TimestampRange, WeighedIndex<AvailabilityIndex>> merged =
        new CapacityRangeMerger<AvailabilityIndex>().merge(ranges.stream());
      ZoneId zoneId = myZoneProvider.getZone(resourceItemId);
      ZonedCalendar calendar = new ZonedCalendar(myCalendarProvider.getCalendar(resourceItemId), zoneId);

      return merged.asMap().entrySet().stream()
        .sorted(Map.Entry.comparingByKey(Comparator.comparing(TimestampRange::getStart)))
        .flatMap(
          e -> applyCalendar(e.getKey(), e.getValue(), calendar, zoneId)
        ).collect(Collectors.toList());
    }
  }

  /**
   * Cuts one merged range into the working intervals the calendar yields moving forward from start
   * toward finish, and weights each piece. Example: range 09:00–18:00 with calendar slots
   * 08:00–12:00 and 13:00–17:00 gives pieces 09:00–12:00 and 13:00–17:00.
   */
  @NotNull
  static Stream<WeighedTimestampRange> applyCalendar(
    TimestampRange range,
    Collection<WeighedIndex<AvailabilityIndex>> indexes,
    ZonedCalendar calendar,
    ZoneId zoneId
  ) {
    List<WeighedTimestampRange> res = Lists.newArrayList();
    // The epoch millis are placed in the resource's zone so that calendar slots line up with its
    // local working hours.
    ZonedDateTime start = Instant.ofEpochMilli(range.getStart()).atZone(zoneId);
    ZonedDateTime finish = Instant.ofEpochMilli(range.getFinish()).atZone(zoneId);

    CalendarIterator<ZonedDateTimeRange> iterator
      = new CalendarIterator<>(calendar, start, Direction.FORWARD, finish);

    if (iterator.hasNext()) {
      ZonedDateTimeRange calRange = iterator.next();

      // skip calendar ranges that end before the allocation range starts
      while (!calRange.getFinish().isAfter(start) && iterator.hasNext()) {
        calRange = iterator.next();
      }

      // The loop runs while the current slot begins before the allocation finish; once the
      // iterator throws, the loop stops.
      while (calRange.getStart().isBefore(finish)) {
        // s and f clamp the slot to its overlap with the allocation range.
        ZonedDateTime s = start.isBefore(calRange.getStart()) ? calRange.getStart() : start;
        ZonedDateTime f = finish.isAfter(calRange.getFinish()) ? calRange.getFinish() : finish;
        // The time passed is the piece start cut down to whole seconds, in millis. Capacity is
        // read only at that moment, so one weight covers the whole piece.
        float weight = calculateWeight(s.toEpochSecond() * 1000, indexes);

        // Pieces with a total weight of zero are left out, which leaves gaps where no capacity is
        // used.
        if (weight > 0) {
          WeighedTimestampRange weighedTimestampRange = new WeighedTimestampRange(s.toInstant().toEpochMilli(),
            f.toInstant().toEpochMilli(), weight);
          res.add(weighedTimestampRange);
        }

        // WorkCalendarIteratingException from next marks the end of iteration, so the loop depends
        // on it rather than on hasNext.
        try {
          calRange = iterator.next();
        } catch (WorkCalendarIteratingException e) {
          break;
        }
      }
    }

    return res.stream();
  }

  /**
   * Adds up share times capacity at the given moment over all covering indexes. Example: shares
   * 0.5 and 0.25 with capacities 1.0 and 2.0 give 0.5 + 0.5 = 1.0. The sum is taken in double and
   * cast to float.
   */
  private static float calculateWeight(long start, Collection<WeighedIndex<AvailabilityIndex>> indexes) {
    return (float) indexes.stream().mapToDouble(pair -> {
      float assignment = pair.getWeight();
      AvailabilityIndex availabilityIndex = pair.getIndex();
      return assignment * availabilityIndex.getCapacityAt(start);
    }).sum();
  }

}

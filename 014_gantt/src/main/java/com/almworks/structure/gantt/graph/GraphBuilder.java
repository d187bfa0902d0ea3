/*
 * Turns a BasicGraph into a GanttGraph of Task, Milestone and Group nodes. build first creates one
 * node per basic node from its GanttAttributes and gives each node a resource scheduler and a
 * calendar scheduler. It then records the blocked forward edges and wires the non-blocked ones
 * into dependency and group links. When a scheduler cannot be built, the shared fallback scheduler
 * is used and the node is flagged with a resource error. The overload that takes a
 * BasicGraphUpdate runs a cycle check before converting.
 */
package com.almworks.structure.gantt.graph;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttInterruptionWatcher;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.attributes.GanttAttributes;
import com.almworks.structure.gantt.attributes.ManualDateTime;
import com.almworks.structure.gantt.attributes.ZoneType;
import com.almworks.structure.gantt.calendar.ByPassingScheduler;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.index.CalendarTimelineIndex;
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler;
import com.almworks.structure.gantt.calendar.index.ScheduleException;
import com.almworks.structure.gantt.calendar.index.ScheduleExceptionKt;
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.MaxCapacityResolver;
import com.almworks.structure.gantt.graph.basic.BasicGraph;
import com.almworks.structure.gantt.graph.basic.BasicGraphUpdate;
import com.almworks.structure.gantt.graph.basic.BasicNode;
import com.almworks.structure.gantt.graph.basic.CycleChecker;
import com.almworks.structure.gantt.graph.basic.Edge;
import com.almworks.structure.gantt.precision.PrecisionManager;
import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider;
import com.almworks.structure.gantt.resources.GanttAssignmentProvider;
import com.almworks.structure.gantt.scheduling.PaleozoicAwareWrapper;
import com.almworks.structure.gantt.storage.id.GanttId;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphBuilder {
  private static final Logger logger = LoggerFactory.getLogger(GraphBuilder.class);

  private final GanttAssembly myAssembly;
  private final TimelineIndexProvider myTimelineIndexProvider;
  private final DefaultsAwareResourceSettingsProvider myResourceSettingsProvider;
  /**
   * Attributes per row id; createNode reads them without a null check, so every row in the graph
   * needs an entry.
   */
  private final Map<Long, GanttAttributes> myAttributes;
  private final PrecisionManager myPrecisionManager;
  private final MaxCapacityResolver myMaxCapacityResolver;
  /**
   * Shared by every node whose scheduler creation throws ScheduleException.
   */
  private final IndexedWorkCalendarScheduler myFallbackScheduler;
  /**
   * Used as the calendar scheduler of every group node instead of a per-node one.
   */
  private final CalendarScheduler myGroupDurationMeasurer;

  public GraphBuilder(TimelineIndexProvider timelineIndexProvider, GanttAssembly assembly, Map<Long, GanttAttributes> attributes,
                      GanttServiceProvider<?, ?> serviceProvider, IndexedWorkCalendarScheduler fallbackScheduler, CalendarScheduler groupDurationMeasurer) {
    myAssembly = assembly;
    myTimelineIndexProvider = timelineIndexProvider;
    myAttributes = attributes;
    myResourceSettingsProvider = serviceProvider.getResourceSettingsProvider();
    myPrecisionManager = serviceProvider.getPrecisionManager();
    myMaxCapacityResolver = serviceProvider.getMaxCapacityResolver();
    myFallbackScheduler = fallbackScheduler;
    myGroupDurationMeasurer = groupDurationMeasurer;
  }

  @NotNull
  public GanttGraph build(@NotNull BasicGraphUpdate updateData, @NotNull Map<GanttId, Map<ItemIdentity, Integer>> assignments,
                          GanttInterruptionWatcher interruptionWatcher) {
    BasicGraph basicGraph = updateData.getGraph();
    // Cycle checking visits only the rows reported as hierarchically changed, and it runs before
    // the graph is converted below.
    basicGraph.accept(new CycleChecker(basicGraph, interruptionWatcher), updateData.getChangedHierarchically());
    return build(basicGraph, assignments);
  }

  @NotNull
  public GanttGraph build(@NotNull BasicGraph basicGraph, @NotNull Map<GanttId, Map<ItemIdentity, Integer>> assignments) {
    GanttGraph ganttGraph = new GanttGraph();
    addNodes(basicGraph, ganttGraph, assignments);
    // Blocked forward edges are kept as plain edges on the graph and never become dependencies;
    // only the non-blocked set is linked.
    ganttGraph.addBlocked(basicGraph.getBlockedEdges(Direction.FORWARD));
    Set<Edge> nonBlockedEdges = basicGraph.getNonBlockedEdges(Direction.FORWARD);
    // Linking must come after addNodes, because both ends of each edge are looked up in ganttGraph
    // by row id.
    linkNodes(ganttGraph, nonBlockedEdges);
    return ganttGraph;
  }

  private void addNodes(@NotNull BasicGraph graph, @NotNull GanttGraph ganttGraph, Map<GanttId, Map<ItemIdentity, Integer>> assignments) {
    for (BasicNode node : graph.getNodes()) {
      Node created = createNode(node, ganttGraph);
      ganttGraph.add(created);
      // The resource scheduler branches on the assembly's bar type, while the calendar scheduler
      // below branches on node.isGroup(); either call may set the node's resource error flag.
      CalendarScheduler scheduler = getResourceScheduler(created, assignments, node);
      created.setResourceScheduler(scheduler);
      created.setCalendarScheduler(node.isGroup() ? myGroupDurationMeasurer : getCalendarScheduler(created, assignments, node));
    }
  }

  @NotNull
  private Node createNode(@NotNull BasicNode node, GanttGraph ganttGraph) {
    long rowId = node.getRowId();
    GanttId identity = node.getIdentity();
    BarType type = myAssembly.getType(node.getRowId());

    // A missing entry for the row makes the next line throw NullPointerException.
    GanttAttributes attributes = myAttributes.get(rowId);
    boolean available = attributes.isAvailable();
    Duration estimate = attributes.getEstimate();
    boolean timeTrackingValueUsed = attributes.isTimeTrackingValueUsed();
    Duration duration = attributes.getDuration();
    Double progress = attributes.getProgress();
    Object security = attributes.getSecurity();
    boolean autoSchedule = attributes.isAutoScheduled();
    // Auto-scheduled nodes ignore stored resolution, milestone and manual dates; each of these is
    // forced to null here and below.
    LocalDateTime resolutionDate = autoSchedule ? null : getDateTime(attributes.getResolutionDate());
    boolean defaultEstimateUsed =  attributes.isDefaultEstimateUsed();
    // A missing connected subtasks count defaults to 1.
    int connectedSubtasksCount =  ObjectUtils.defaultIfNull(attributes.getConnectedSubtasksCount(), 1);

    assert estimate != null: "estimate cannot be null";
    // The group check comes from the basic node and takes priority over the assembly type; a group
    // whose row id is already in the graph falls through and is built as a Task.
    if (node.isGroup()) {
      Node existing = ganttGraph.get(rowId);
      if (existing == null) {
        return new Group(rowId, identity, attributes.getConstraint(), available, progress, attributes.isResolved(), security, attributes.getParentId(), connectedSubtasksCount);
      }
    } else if (type == BarType.MILESTONE) {
      LocalDateTime milestoneDate = autoSchedule ? null : getDateTime(attributes.getMilestoneDate());
      return new Milestone(rowId, identity, attributes.getConstraint(), milestoneDate, resolutionDate, available, attributes.isResolved(), autoSchedule, security, attributes.getParentId(), connectedSubtasksCount);
    }

    LocalDateTime manualStart = autoSchedule ? null : getDateTime(attributes.getManualStart());
    LocalDateTime manualFinish = autoSchedule ? null : getDateTime(attributes.getManualFinish());
    // Everything else becomes a Task, including a non-group row whose bar type is GROUP; sprint
    // use counts only for manually scheduled tasks.
    return new Task(rowId, identity, attributes.getConstraint(), estimate, duration, progress, manualStart, manualFinish, resolutionDate, available,
            attributes.getStoryPoints(), attributes.getMaxCapacity(), autoSchedule, defaultEstimateUsed, security, attributes.getSprintId(),
            attributes.getRapidViewId(), attributes.isResolved(), !autoSchedule && attributes.isSprintUsed(), timeTrackingValueUsed, attributes.getParentId(), connectedSubtasksCount);
  }

  @NotNull
  private CalendarScheduler getResourceScheduler(Node created, Map<GanttId, Map<ItemIdentity, Integer>> assignments, BasicNode node) {
    GanttId identity = node.getIdentity();
    BarType type = myAssembly.getType(node.getRowId());

    // Rows with no assignment entry use the default resources, so a zone and a timeline are still
    // resolved.
    Map<ItemIdentity, Integer> assignment = assignments.getOrDefault(identity, GanttAssignmentProvider.DEFAULT_RESOURCES);
    ZoneId zone = myResourceSettingsProvider.getZone(assignment);

    // Group-type rows get a ByPassingScheduler in the assignment's zone and skip the capacity and
    // timeline lookups entirely.
    if (type == BarType.GROUP) {
      return new ByPassingScheduler(zone);
    }

    // Milestones are scheduled without the working-range check; tasks keep it.
    boolean checkWorkingRange = type != BarType.MILESTONE;
    // Capacity is resolved from the node just created, so the node must exist before this call.
    double maxCapacity = myMaxCapacityResolver.resolveMaxCapacity(created);
    try {
      CalendarTimelineIndex timelineIndex = myTimelineIndexProvider.getForResources(assignment.keySet(), maxCapacity);
      return new PaleozoicAwareWrapper(new IndexedWorkCalendarScheduler(timelineIndex, myPrecisionManager, zone, checkWorkingRange));
    } catch (ScheduleException e) {
      ScheduleExceptionKt.report(e, logger, getCalendarScheduleErrorMessage(node));
      created.setResourceError(true);
    }
    return myFallbackScheduler;
  }

  @NotNull
  private CalendarScheduler getCalendarScheduler(Node created, Map<GanttId, Map<ItemIdentity, Integer>> assignments, BasicNode node) {
    GanttId identity = node.getIdentity();

    Map<ItemIdentity, Integer> assignment = assignments.getOrDefault(identity, GanttAssignmentProvider.DEFAULT_RESOURCES);
    ZoneId zone = myResourceSettingsProvider.getZone(assignment);
    // The zone and calendar come from the same assignment, which defaults the same way as in
    // getResourceScheduler.
    WorkCalendar calendar = myResourceSettingsProvider.getCalendar(assignment);

    try {
      return CalendarScheduler.createZonedCalendarScheduler(zone, myPrecisionManager, calendar, myTimelineIndexProvider, true);
    } catch (ScheduleException e) {
      ScheduleExceptionKt.report(e, logger, getCalendarScheduleErrorMessage(node));
      // This is the same fallback path as for resource schedulers, so one node can be flagged by
      // either call.
      created.setResourceError(true);
    }
    return myFallbackScheduler;
  }

  @NotNull
  private String getCalendarScheduleErrorMessage(BasicNode node) {
    return "Bad calendar detected for item " + node.getIdentity() + ". Falling back to default one";
  }

  @Nullable
  @Contract("null -> null")
  private static LocalDateTime getDateTime(ManualDateTime manualDateTime) {
    // Null passes through; a non-null value must be in the resource time zone, or Validate throws
    // IllegalArgumentException, which propagates out of build.
    if (manualDateTime == null) return null;
    Validate.isTrue(manualDateTime.getType() == ZoneType.RESOURCE, "Manual date-time value is not in resource timezone");
    return manualDateTime.getDateTime();
  }

  private static void linkNodes(@NotNull GanttGraph ganttGraph, @NotNull Set<Edge> edges) {
    for (Edge e : edges) {
      Node source = ganttGraph.get(e.getSource().getRowId());
      Node target = ganttGraph.get(e.getTarget().getRowId());
      assert source != null;
      assert target != null;
      // Validate repeats the asserts, so the check holds even when assertions are disabled.
      Validate.notNull(source, "source is null");
      Validate.notNull(target, "target is null");
      switch (e.getType()) {
        // GROUP_START edges produce no link here and are skipped.
        case GROUP_START:
          continue;
        case AGGREGATE: {
          // An aggregate edge runs from a member to its group; the target must be a Group or a
          // ClassCastException results, and the link is recorded on both the member and the group.
          Group group = (Group) target;
          source.setGroup(group);
          group.addGroupMember(source);
          continue;
        }
        // The target records the dependency, and Node.addDependency also adds the matching forward
        // entry on the source; for an FS edge from A to B, B gets a backward FINISH_TO_START entry
        // and A gets a forward one.
        case FS:
          target.addFinishToStart(NodeDependency.of(source, e));
          continue;
        case SF:
          target.addStartToFinish(NodeDependency.of(source, e));
          continue;
        case SS:
          target.addStartToStart(NodeDependency.of(source, e));
          continue;
        case FF:
          target.addFinishToFinish(NodeDependency.of(source, e));
          continue;
        case EXTRA_GROUP_START:
          // Here the source must be a Group; it becomes an extra group of the target unless both
          // ends are the same row.
          target.addExtraGroup((Group) source);
          continue;
        default:
          // Any edge type not handled above fails the whole build.
          throw new IllegalArgumentException("Unknown edge type: " + e.getType());
      }
    }
  }
}

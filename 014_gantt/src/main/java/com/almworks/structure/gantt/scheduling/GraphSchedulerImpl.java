/*
 * Computes start and finish timestamps for the nodes of a Gantt graph. It honours dependency
 * links, group starts, manual or resolution dates, date constraints, the project start and
 * resource-leveling delays, and records per-node constraint slack and scheduling conflicts along
 * the way. schedule() asks for every node's result. getSchedule drives an explicit stack that
 * settles a node's prerequisites (enclosing group starts, dependency predecessors and, for groups,
 * members) before the node itself. All work is memoized in instance maps that persist between
 * calls, and scheduleNodes drops the entries of the given nodes before scheduling again.
 * Direction-specific comparisons go through the TimeAxis, so "later" and "earlier" follow the
 * configured axis.
 */
package com.almworks.structure.gantt.scheduling;

import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.ConstraintType;
import com.almworks.structure.gantt.GanttConstraint;
import com.almworks.structure.gantt.GanttInterruptionWatcher;
import com.almworks.structure.gantt.ScheduledGraph;
import com.almworks.structure.gantt.SchedulingConstraint;
import com.almworks.structure.gantt.TimestampRange;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.DurationMeasurer;
import com.almworks.structure.gantt.calendar.index.ScheduleException;
import com.almworks.structure.gantt.calendar.index.ScheduleExceptionKt;
import com.almworks.structure.gantt.config.CustomEstimateFormat;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.SchedulingField;
import com.almworks.structure.gantt.config.SchedulingSettings;
import com.almworks.structure.gantt.estimate.EstimationSettings;
import com.almworks.structure.gantt.estimate.storypoint.StoryPointValueRangeFactory;
import com.almworks.structure.gantt.estimate.storypoint.StoryPointsValueRangeAdjuster;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.graph.GanttGraph;
import com.almworks.structure.gantt.graph.Group;
import com.almworks.structure.gantt.graph.Milestone;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.graph.NodeDependency;
import com.almworks.structure.gantt.graph.Task;
import com.almworks.structure.gantt.graph.diagnostics.GanttSchedulingError;
import com.almworks.structure.gantt.leveling.ResourceLeveling;
import com.almworks.structure.gantt.services.ResolutionProvider;
import com.almworks.structure.gantt.services.change.EstimateChange;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.almworks.structure.gantt.util.Either;
import com.almworks.structure.gantt.util.EitherKt;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GraphSchedulerImpl implements GraphScheduler {
  private static final Logger logger = LoggerFactory.getLogger(GraphSchedulerImpl.class);

  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Upper bound on the size of the work stack in getSchedule; addUnscheduled throws
   * GanttSchedulingError once pushing more nodes would exceed it.
   */
  private static final int MAX_NODES_TO_SCHEDULE = 10_000_000;
  /**
   * Upper bound on loop turns in getSchedule. A dependency cycle keeps pushing fresh entries for
   * the same nodes, so in that case this limit or the stack limit ends the loop with
   * GanttSchedulingError.
   */
  private static final int MAX_ITERATIONS = 107_374_182;

  private final Direction myWantedDirection;
  private final Map<Long, Set<ConflictType>> myIgnoredConflicts;
  private final FallbackSchedulerEnabler myFallbackSchedulerEnabler;
  private final ResolutionProvider myResolutionProvider;
  private final GanttServiceProvider<?, ?> myServiceProvider;

  private final StoryPointValueRangeFactory myStoryPointValueRangeFactory;

  /**
   * Results of non-group nodes keyed by identity, filled by getNonGroupSchedule; failed and
   * backlog results are stored too, so they are not recomputed until invalidated.
   */
  private final Map<GanttId, GanttScheduleResult> myNonGroupSchedule = Maps.newHashMap();
  /**
   * Final result per node; a node present here is treated as done by getSchedule and
   * addUnscheduled.
   */
  private final Map<Node, GanttScheduleResult> myNodeSchedule = Maps.newHashMap();
  /**
   * Parameters computed by getScheduleParams per node; they read other nodes' schedules, so they
   * must be dropped whenever those inputs change.
   */
  private final Map<Node, ScheduleParameters> myParamsCache = Maps.newHashMap();

  private final DependencyLagTimeApplier myDependencyLagTimeApplier;
  /**
   * Project start adjusted to each resource calendar, keyed by the scheduler id, because the same
   * project constraint can land on different working moments in different calendars.
   */
  private final Map<String, Long> myTaskProjectStarts = Maps.newHashMap();
  /**
   * Smallest slack per node against start-no-later or finish-no-later constraints; only written
   * when scheduling forward.
   */
  private final Map<Node, Long> myConstraintSlacks = Maps.newHashMap();

  /**
   * Conflicts per node identity; a node may hold several, such as a dependency conflict and a
   * fixed-duration conflict.
   */
  private final SetMultimap<GanttId, SchedulingConflict> mySchedulingConflicts = HashMultimap.create();

  /**
   * Start computed for each group from its own constraints and dependencies; it bounds the starts
   * of all nodes inside the group.
   */
  private final Map<Group, Long> myGroupStarts = Maps.newHashMap();

  private final DurationMeasurer myDurationMeasurer;

  private final GanttInterruptionWatcher myInterruptionWatcher;
  private final GanttGraph myGanttGraph;
  private final TimeAxis myAxis;
  private final Either<LocalDate, Long> myProjectConstraint;
  /**
   * Replaced on every schedule call; until then it is the empty provider, so no leveling delay
   * applies.
   */
  private LongFunction<Long> myLevelingDelayProvider = ResourceLeveling.emptyProvider();

  GraphSchedulerImpl(GanttGraph graph,
                     @NotNull SchedulingConstraint schedulingConstraint,
                     DurationMeasurer durationMeasurer,
                     Direction wantedDirection,
                     Map<Long, Set<ConflictType>> ignoredConflicts,
                     FallbackSchedulerEnabler fallbackSchedulerEnabler,
                     ResolutionProvider resolutionProvider,
                     GanttServiceProvider<?, ?> serviceProvider,
                     StoryPointValueRangeFactory storyPointValueRangeFactory,
                     GanttInterruptionWatcher interruptionWatcher) {
    myDurationMeasurer = durationMeasurer;
    myWantedDirection = wantedDirection;
    myIgnoredConflicts = ignoredConflicts;
    myFallbackSchedulerEnabler = fallbackSchedulerEnabler;
    myResolutionProvider = resolutionProvider;
    myServiceProvider = serviceProvider;
    myStoryPointValueRangeFactory = storyPointValueRangeFactory;
    myInterruptionWatcher = interruptionWatcher;
    myGanttGraph = graph;
    myProjectConstraint = schedulingConstraint.getDate();
    myAxis = schedulingConstraint.getAxis();
    myDependencyLagTimeApplier = new DependencyLagTimeApplier(myAxis);
  }

  @Override
  @NotNull
  public ScheduledGraph schedule(@NotNull LongFunction<Long> levelingDelayProvider) {
    try {
      myLevelingDelayProvider = levelingDelayProvider;
      return new ScheduledGraph(
          myNodeSchedule,
          getNodesRange(myGanttGraph.getNodes()),
          myConstraintSlacks, mySchedulingConflicts);
    } catch (GanttSchedulingError e) {
      // Attaches the graph to the error diagnostics so the failing input travels with the
      // exception.
      e.diagnostics().ganttGraph = myGanttGraph;
      throw e;
    }
  }

  @NotNull
  @Override
  public ScheduledGraph scheduleNodes(@NotNull Collection<Node> changedNodes,
                                      @NotNull LongFunction<Long> levelingDelayProvider) {

    // Group starts of changed groups are forgotten so calcGroupStart recomputes them.
    changedNodes.stream()
        .filter(Group.class::isInstance)
        .map(Group.class::cast)
        .forEach(myGroupStarts.keySet()::remove);

    // Only the given nodes are removed from each cache; entries of any other node remain and are
    // reused by the following schedule call.
    changedNodes.stream().map(Node::getIdentity).forEach(myNonGroupSchedule.keySet()::remove);
    changedNodes.stream().map(Node::getIdentity).forEach(mySchedulingConflicts::removeAll);

    myParamsCache.keySet().removeAll(changedNodes);
    myNodeSchedule.keySet().removeAll(changedNodes);
    myConstraintSlacks.keySet().removeAll(changedNodes);

    return schedule(levelingDelayProvider);
  }

  @NotNull
  private TimestampRange getNodesRange(@NotNull Collection<Node> nodes) {
    // Scheduling all rows here fills myNodeSchedule as a side effect; the returned range is only
    // the envelope.
    ScheduledRanges ranges = scheduleRows(nodes);
    // No node produced a real schedule (for example all backlogged or failed, or the graph is
    // empty), so a zero-length range at the project start is returned, adjusted with the fallback
    // calendar.
    if (ranges == null) {
      CalendarScheduler fallbackScheduler = myFallbackSchedulerEnabler.getFallbackScheduler();
      long projectStart = myAxis.adjustStart(fallbackScheduler, myProjectConstraint);
      return new TimestampRange(projectStart, projectStart);
    }

    GanttSchedule widerRange = ranges.getWider();
    long finish = widerRange.getFinish(myAxis);
    long start = widerRange.getStart(myAxis);
    return new TimestampRange(start, finish);
  }

  @Nullable
  private static <T> ScheduledRanges getScheduledRanges(@NotNull Collection<T> rows,
                                                        @NotNull Function<T, GanttScheduleResult> scheduleProvider) {
    // Only GanttSchedule results count; backlog and invalid results are skipped. Values are read
    // on the straight axis, so they are real times whatever the direction.
    long minStart = Long.MAX_VALUE;
    long maxStart = 0L;
    long minFinish = Long.MAX_VALUE;
    long maxFinish = 0L;

    for (T row : rows) {
      GanttScheduleResult scheduleRes = scheduleProvider.apply(row);
      if (scheduleRes instanceof GanttSchedule) {
        GanttSchedule schedule = (GanttSchedule) scheduleRes;
        long start = schedule.getStart(TimeAxis.STRAIGHT);
        long finish = schedule.getFinish(TimeAxis.STRAIGHT);
        minStart = Math.min(minStart, start);
        maxStart = Math.max(maxStart, start);
        minFinish = Math.min(minFinish, finish);
        maxFinish = Math.max(maxFinish, finish);
      }
    }

    // minStart still at its initial value means no row had a real schedule.
    if (minStart == Long.MAX_VALUE) return null;

    // Wider spans the earliest start to the latest finish and tighter the latest start to the
    // earliest finish; for rows [10,20] and [15,30] that gives wider [10,30] and tighter [15,20].
    GanttSchedule wider = GanttSchedule.of(minStart, maxFinish);
    GanttSchedule tighter = GanttSchedule.of(maxStart, minFinish);

    return new ScheduledRanges(wider, tighter);
  }

  @Nullable
  private ScheduledRanges scheduleRows(@NotNull Collection<Node> nodes) {
    return getScheduledRanges(nodes, this::getSchedule);
  }

  @NotNull
  private GanttScheduleResult getSchedule(
      @NotNull Node node
  ) {
    // Fast path for nodes already settled in this or an earlier pass.
    GanttScheduleResult schedule = myNodeSchedule.get(node);
    if (schedule != null) return schedule;

    // Scheduling a node reaches other nodes' schedules through getScheduleParams, which calls
    // getSchedule again. Settling prerequisites through this stack first makes those nested calls
    // hit the cache instead of recursing deeply.
    int iterations = 0;
    Deque<ToSchedule> stack = new ArrayDeque<>();
    addUnscheduled(stack, Collections.singleton(node), false, iterations);
    while (!stack.isEmpty()) {
      if (++iterations > MAX_ITERATIONS) throw new GanttSchedulingError("Cannot schedule in reasonable iteration number: " + iterations + ", stack size: " + stack.size());

      ToSchedule ts = stack.peek();
      Node cur = ts.getNode();
      // A node may be pushed more than once before it is scheduled; later copies are discarded
      // here. A group-start entry is also dropped once the group's full schedule exists.
      if (myNodeSchedule.get(cur) != null) {
        stack.pop();
        continue;
      }
      myInterruptionWatcher.checkInterrupted();

      // Each entry is seen twice: first it pushes its unsettled prerequisites above itself and
      // becomes ready, and once they are popped the ready entry is computed.
      if (ts.isReady()) {
        // A group-start entry computes only the group's own start into myGroupStarts, not its full
        // schedule, so members can be placed inside the group before the group's span is known.
        if (ts.isGroupStart()) {
          calcGroupStart((Group) cur);
        } else {
          GanttScheduleResult newSchedule = cur instanceof Group ? getGroupSchedule((Group) cur) : getNonGroupSchedule(cur);
          myNodeSchedule.put(cur, newSchedule);
        }
        stack.pop();  // peek was used before to avoid pushing same nodes again before they are scheduled
      } else {
        // Every enclosing group's start must exist before the node, because getGroupStart reads
        // them while building its parameters.
        Set<Group> notScheduledGroups = cur.getAllGroups().stream()
            .filter(group -> !myGroupStarts.containsKey(group))
            .collect(Collectors.toSet());
        addUnscheduled(stack, notScheduledGroups, true, iterations);

        addUnscheduled(stack, myAxis.ffDependencies(cur), false, iterations);
        addUnscheduled(stack, myAxis.fsDependencies(cur), false, iterations);
        addUnscheduled(stack, myAxis.sfDependencies(cur), false, iterations);
        addUnscheduled(stack, myAxis.ssDependencies(cur), false, iterations);

        // A full group schedule is the envelope of its members, so members come first; a
        // group-start entry skips this, since its members themselves wait for that start.
        if (cur instanceof Group && !ts.isGroupStart()) {
          Set<Node> members = ((Group) cur).getGroupMembers();
          // An empty group is treated as an inconsistent graph and fails with an exception.
          Validate.notEmpty(members, "Graph is inconsistent: group %s has no members", cur);
          addUnscheduled(stack, members, false, iterations);
        }
        ts.setReady(true);
      }
    }

    return myNodeSchedule.get(node);
  }

  private void addUnscheduled(@NotNull Deque<ToSchedule> stack, @NotNull Collection<? extends Node> nodes, boolean groupStart, int iteration) {
    // Written as a subtraction so the check cannot overflow int; with a stack of 9,999,999 entries
    // and 2 nodes to add, 9,999,999 > 9,999,998 throws.
    if (stack.size() > MAX_NODES_TO_SCHEDULE - nodes.size()) {
      throw new GanttSchedulingError(String.format("Cannot schedule with reasonable stack depth, iteration: %d, stack size: %s, adding: %d, limit: %d", iteration, stack.size(), nodes.size(), MAX_NODES_TO_SCHEDULE));
    }
    // Already scheduled nodes are not pushed; the iteration argument is used only in the error
    // message.
    nodes.stream()
        .filter(n -> myNodeSchedule.get(n) == null)
        .map(node -> new ToSchedule(node, groupStart))
        .forEach(stack::push);
  }

  @Nullable
  private ScheduledRanges scheduleDependentRows(@NotNull Collection<NodeDependency> dependencies) {
    // Predecessor schedules are shifted by each link's lag before the envelope is taken, so the
    // boundaries already include lag time.
    return getScheduledRanges(dependencies, nodeDependency -> {
      GanttScheduleResult depSchedule = getSchedule(nodeDependency.getNode());
      if (depSchedule instanceof GanttSchedule) {
        depSchedule = myDependencyLagTimeApplier.applyLagTime((GanttSchedule) depSchedule, nodeDependency);
      }
      return depSchedule;
    });
  }

  /**
   * Work item for getSchedule: a node, whether only its group start is wanted, and whether its
   * prerequisites were already pushed.
   */
  private static class ToSchedule {
    private final Node myNode;
    private final boolean myGroupStart;
    private boolean myReady;

    ToSchedule(Node node, boolean groupStart) {
      myNode = node;
      myGroupStart = groupStart;
    }

    Node getNode() {
      return myNode;
    }

    boolean isGroupStart() {
      return myGroupStart;
    }

    boolean isReady() {
      return myReady;
    }

    void setReady(boolean ready) {
      myReady = ready;
    }

    /**
     * Equality covers the node and the group-start flag but not the ready state.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ToSchedule that = (ToSchedule) o;

      return new EqualsBuilder().append(myNode, that.myNode).append(myGroupStart, that.myGroupStart).isEquals();
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder(17, 37).append(myNode).append(myGroupStart).toHashCode();
    }
  }

  @NotNull
  private ScheduleParameters getScheduleParams(Node node) {
    // The parameter computation runs inside the wrapper provided by the fallback scheduler
    // enabler, and its result is cached per node in myParamsCache.
    return myFallbackSchedulerEnabler
        .withFallbackEnabled(n -> {
          ScheduleParameters p = myParamsCache.get(n);
          if (p == null) {
            Long groupStart = getGroupStart(n);
            Long startDependencies = getEarliestStart(n);
            Long finishDependencies = getEarliestFinish(n);
            Long projectStart = getProjectStart(n);
            Long manualStart = null;
            Long manualFinish = null;
            boolean isMilestoneAtSameDay = false;
            boolean isBacklogged = false;
            // Tasks take manual dates from their fields or resolution date; milestones get one
            // date used as both start and finish.
            if (node instanceof Task) {
              Task task = (Task) node;
              manualStart = getTaskManualStart(task);
              manualFinish = getTaskManualFinish(task);
              isBacklogged = fallsIntoBacklog(task, manualStart, manualFinish);
            } else if (node instanceof Milestone) {
              Milestone milestone = (Milestone) node;
              Pair<Long, Boolean> pair = getMilestoneManualDate(milestone, startDependencies, finishDependencies);
              if (pair != null) {
                manualStart = manualFinish = pair.getLeft();
                isMilestoneAtSameDay = pair.getRight();
              }
            }

            // Any manual date makes getAdjustedConstraint ignore the node's date constraint. The
            // flag is computed before the backward-direction override below, so it follows the
            // node's own manual dates.
            boolean isManual = manualStart != null || manualFinish != null;

            Long startNoEarlier = getAdjustedConstraint(n, ConstraintType.START_NO_EARLIER, isManual);
            Long startNoLater = getAdjustedConstraint(n, ConstraintType.START_NO_LATER, isManual);
            Long finishNoEarlier = getAdjustedConstraint(n, ConstraintType.FINISH_NO_EARLIER, isManual);
            Long finishNoLater = getAdjustedConstraint(n, ConstraintType.FINISH_NO_LATER, isManual);
            // Dependency boundaries are combined with the enclosing group start, and the earliest
            // values also with the project start. For example, with project start 100, dependency
            // start 150 and group start 120 on the straight axis, startByDependencies is 150 and
            // earliestStart is 150.
            Long startByDependencies = myAxis.later(startDependencies, groupStart);
            Long earliestStart = myAxis.later(projectStart, startByDependencies);
            Long finishByDependencies = myAxis.later(finishDependencies, groupStart);
            Long earliestFinish = myAxis.later(projectStart, finishByDependencies);
            Long levelingDelay = getLevelingDelay(node);

            // When scheduling backward, manual dates are not used as given: resolved rows are
            // pinned to the project start and every other row is scheduled freely.
            if (myWantedDirection.isBackward()) {
              if (myResolutionProvider.isResolved(n.getRowId())) {
                // resolved items are pinned to the project start when scheduling backward
                manualStart = projectStart;
                manualFinish = projectStart;
              } else {
                manualStart = null;
                manualFinish = null;
              }
            }

            p = new ScheduleParameters(manualStart, manualFinish,
                startByDependencies, earliestStart,
                finishByDependencies, earliestFinish,
                startNoEarlier, startNoLater, finishNoEarlier, finishNoLater, levelingDelay, isMilestoneAtSameDay, isBacklogged);

            myParamsCache.put(n, p);
          }
          return p;
        })
        .apply(node);
  }

  @Nullable
  private Long getTaskManualStart(@NotNull Task task) {
    LocalDateTime manualStart = task.getManualStart();
    LocalDateTime manualFinish = task.getManualFinish();
    // A manual start is used only when set; the manual finish and estimate are passed along for
    // the axis to adjust it.
    if (manualStart != null) {
      return myAxis.adjustManualStart(getNodeScheduler(task), manualStart, manualFinish, task.getEstimate());
    }
    return null;
  }

  @Nullable
  private Long getTaskManualFinish(@NotNull Task task) {
    LocalDateTime manualFinish = task.getManualFinish();
    LocalDateTime manualStart = task.getManualStart();
    LocalDateTime resolutionDate = task.getResolutionDate();
    SchedulingSettings schedulingSettings = myServiceProvider.getConfig().getSchedulingSettings(task.getRowId());
    // A resolution date takes precedence over a manual finish when the scheduling settings allow
    // it for the given manual dates.
    if (resolutionDate != null && schedulingSettings.canUseResolutionFinish(manualStart, manualFinish)) {
      return myAxis.adjustManualFinish(getNodeScheduler(task), null, resolutionDate, getEstimate(task));
    } else if (manualFinish != null) {
      if (manualStart != null && manualFinish.isBefore(manualStart)) {
        // Avoid having a schedule with finish earlier than a manual start by creating a new manual finish precisely for estimate days
        return myAxis.finish(getNodeScheduler(task), manualStart, getEstimate(task));
      }
      return myAxis.adjustManualFinish(getNodeScheduler(task), manualStart, manualFinish, getEstimate(task));
    }
    return null;
  }

  @Nullable
  private Pair<Long, Boolean> getMilestoneManualDate(@NotNull Milestone milestone, @Nullable Long startByDependencies, @Nullable Long finishByDependencies) {
    SchedulingSettings schedulingSettings = myServiceProvider.getConfig().getSchedulingSettings(milestone.getRowId());
    LocalDateTime milestoneDate = milestone.getMilestoneDate();
    SchedulingField milestoneField = schedulingSettings.getMilestone();

    // Settings may replace the milestone date with the resolution date; the field used also
    // changes, which decides the date-only check below.
    if (schedulingSettings.canUseResolutionFinish(milestoneDate)) {
      milestoneDate = milestone.getResolutionDate();
      milestoneField = schedulingSettings.getResolutionFinish();
    }
    if (milestoneDate == null) {
      return null;
    }

    // A date-only milestone whose predecessors end after that day's timestamp is moved to midnight
    // of the next day, and the returned flag is then false instead of true.
    boolean moveToNextDayStart = needToMoveToNextDay(milestone, milestoneField, milestoneDate, startByDependencies, finishByDependencies);
    if (moveToNextDayStart) {
      milestoneDate = milestoneDate.plusDays(1).with(ChronoField.MILLI_OF_DAY, 0);
    }
    // The same date is passed as start and finish with a zero duration, so the milestone becomes a
    // single point.
    long timestamp = myAxis.adjustManualFinish(milestone.getResourceScheduler(), milestoneDate, milestoneDate, Duration.ZERO);
    return Pair.of(timestamp, !moveToNextDayStart);
  }

  private boolean needToMoveToNextDay(
      @NotNull Milestone milestone,
      @NotNull SchedulingField milestoneField,
      @NotNull LocalDateTime milestoneDate,
      @Nullable Long startByDependencies,
      @Nullable Long finishByDependencies
  ) {
    // Fields with a time of day are used exactly as given.
    if (!milestoneField.isDateOnly()) {
      return false;
    }
    long milestoneTs = milestone.getResourceScheduler().toTimestamp(milestoneDate);
    return (startByDependencies != null && myAxis.isLater(startByDependencies, milestoneTs)) ||
        (finishByDependencies != null && myAxis.isLater(finishByDependencies, milestoneTs));
  }

  /**
   * Delays apply only to tasks not in a sprint, and only when the provider has a value for the
   * row.
   */
  private Long getLevelingDelay(@Nullable Node node) {
    if (node instanceof Task) {
      Task task = (Task) node;
      if (!task.isSprintUsed()) {
        Long levelingDelay = myLevelingDelayProvider.apply(node.getRowId());
        if (levelingDelay != null) {
          // the delay is negated on the reversed axis
          return myAxis == TimeAxis.STRAIGHT ? levelingDelay : Math.negateExact(levelingDelay);
        }
      }
    }
    return null;
  }

  @NotNull
  private Long scheduleGroupStart(@NotNull ScheduleParameters p) {
    Long startByDependencies = p.getStartByDependencies();
    if (p.getStartNoEarlier() != null) {
      return myAxis.later(startByDependencies, p.getStartNoEarlier());
    } else if (p.getStartNoLater() != null) {
      return myAxis.earlier(p.getStartNoLater(), startByDependencies);
    } else {
      return startByDependencies == null ? myAxis.minTimestamp() : startByDependencies;
    }
  }

  @NotNull
  private GanttSchedule scheduleNonGroup(@NotNull Node node,
                                         @NotNull ScheduleParameters p) {
    CalendarScheduler scheduler = getNodeScheduler(node);
    Duration estimate = getEstimate(node);
    Long manualStart = p.getManualStart();
    Long manualFinish = p.getManualFinish();
    GanttSchedule schedule;

    if (manualStart != null && manualFinish != null) {
      // A milestone keeps a single point with its same-day flag; for other bars a finish before
      // the start is clamped to the start, giving zero length.
      if (node.getBarType() == BarType.MILESTONE) {
        assert manualStart.longValue() == manualFinish.longValue();
        schedule = new GanttSchedule(manualFinish, p.isMilestoneAtSameDayStart());
      } else {
        if (manualFinish < manualStart) manualFinish = manualStart;
        schedule = myAxis.createSchedule(manualStart, manualFinish);
      }
    } else if (manualStart != null) {
      schedule = getBalancedSchedule(estimate, scheduler, manualStart, null);
    } else if (manualFinish != null) {
      schedule = getBalancedSchedule(estimate, scheduler, null, manualFinish);
    } else {
      if (p.getStartNoEarlier() != null) {
        Long ownStart = myAxis.later(p.getEarliestStart(), p.getStartNoEarlier());
        Long ownFinish = p.getEarliestFinish();
        schedule = getBalancedSchedule(estimate, scheduler, ownStart, ownFinish);
      } else if (p.getFinishNoEarlier() != null) {
        Long ownFinish = myAxis.later(p.getEarliestFinish(), p.getFinishNoEarlier());
        Long ownStart = p.getEarliestStart();
        schedule = getBalancedSchedule(estimate, scheduler, ownStart, ownFinish);
      } else if (p.getStartNoLater() != null) {
        Long ownFinish = p.getEarliestFinish();
        Long startByFinish = startByFinish(ownFinish, estimate, scheduler);
        Long ownStart = p.getEarliestStart();
        Long start = myAxis.earlier(p.getStartNoLater(), myAxis.later(startByFinish, ownStart));
        Long finish = finishByStart(start, estimate, scheduler);
        schedule = myAxis.createSchedule(start, finish);
      } else if (p.getFinishNoLater() != null) {
        Long ownStart = p.getEarliestStart();
        Long finishByStart = finishByStart(ownStart, estimate, scheduler);
        Long ownFinish = p.getEarliestFinish();
        Long finish = myAxis.earlier(p.getFinishNoLater(), myAxis.later(finishByStart, ownFinish));
        Long start = startByFinish(finish, estimate, scheduler);
        schedule = myAxis.createSchedule(start, finish);
      } else {
        schedule = getBalancedSchedule(estimate, scheduler, p.getEarliestStart(), p.getEarliestFinish());
      }
    }

    // Leveling moves the start by the delay on the node's calendar scheduler, then re-adjusts it
    // with the chosen scheduler. The working duration measured between the old start and finish is
    // kept, so the bar shifts without changing length.
    if (p.getLevelingDelay() != null && p.getLevelingDelay() != 0) {
      Duration delayDuration = Duration.ofMillis(p.getLevelingDelay());
      CalendarScheduler calendarScheduler = node.getCalendarScheduler();

      long start = schedule.getStart(myAxis);
      long finish = schedule.getFinish(myAxis);
      // duration of scheduled task
      Duration diff = scheduler.diff(start, finish);

      // Leveled start
      long leveledStart = scheduler.adjustStart(calendarScheduler.scheduleFinish(start, delayDuration));
      long leveledFinish = scheduler.scheduleFinish(leveledStart, diff);

      schedule = myAxis.createSchedule(leveledStart, leveledFinish);
    }

    // On the straight axis, a start after the finish is logged through the throttled logger and
    // repaired by recomputing the finish from the start and estimate.
    if (myAxis == TimeAxis.STRAIGHT) {
      long start = schedule.getStart(TimeAxis.STRAIGHT);
      long finish = schedule.getFinish(TimeAxis.STRAIGHT);
      if (start > finish) {
        if (logger.isWarnEnabled()) {
          String message = String.format("Start is scheduled after finish: (rowId: %d, id: \"%s\", type: %s, start: %d, finish: %d, estimate: %d, manualStart: %d, manualFinish: %d)",
              node.getRowId(),
              node.getIdentity().serialize(),
              node.getBarType().name(),
              start,
              finish,
              estimate.toMillis(),
              TypeUtils.nnl(manualStart),
              TypeUtils.nnl(manualFinish));
          considerateLogger.warn("gantt-scheduler", message);
        }
        long fixedFinish = myAxis.finish(node.getResourceScheduler(), start, estimate);
        schedule = new GanttSchedule(start, fixedFinish);
      }
    }
    return schedule;
  }

  @NotNull
  private GanttSchedule getBalancedSchedule(Duration estimate, CalendarScheduler scheduler, @Nullable Long start, @Nullable Long finish) {
    // At least one end is required; a call with neither fails with IllegalArgumentException.
    if (start == null && finish == null) throw new IllegalArgumentException("Either start or finish has to be not null");

    if (start == null) {
      Long startByFinish = startByFinish(finish, estimate, scheduler);
      return myAxis.createSchedule(startByFinish, finish);
    }

    Long finishByStart = finishByStart(start, estimate, scheduler);
    // When the given finish lies beyond start plus estimate, the bar is anchored at the finish and
    // the start moves up to it. With start 100, estimate 10 and finish 130 this gives [120,130],
    // while finish 105 gives [100,110].
    if (finish != null && myAxis.isLater(finish, finishByStart)) {
      Long startByFinish = startByFinish(finish, estimate, scheduler);
      return myAxis.createSchedule(startByFinish, finish);
    }
    return myAxis.createSchedule(start, finishByStart);
  }

  @NotNull
  private Long finishByStart(@NotNull Long start, @NotNull Duration estimate, @NotNull CalendarScheduler scheduler) {
    return myAxis.finish(scheduler, start, estimate);
  }

  @NotNull
  private Long startByFinish(@NotNull Long finish, @NotNull Duration estimate, @NotNull CalendarScheduler scheduler) {
    return myAxis.start(scheduler, finish, estimate);
  }

  private boolean fallsIntoBacklog(@NotNull Task task, @Nullable Long manualStart, @Nullable Long manualFinish) {
    // A task is backlogged only when it is not auto-scheduled, has no manual dates, and its
    // settings name a backlog board; such tasks get BacklogSchedule instead of dates.
    boolean notBacklogged = task.isAutoScheduled() || manualStart != null || manualFinish != null;
    return !notBacklogged &&
        myServiceProvider.getConfig().getSchedulingSettings(task.getRowId()).getBacklogBoard() != null;
  }

  private long calcGroupStart(Group group) {
    // Memoized in myGroupStarts so each group start is computed once per invalidation.
    Long minimumStart = myGroupStarts.get(group);

    if (minimumStart == null) {
      minimumStart = scheduleGroupStart(getScheduleParams(group));
      myGroupStarts.put(group, minimumStart);
    }

    return minimumStart;
  }

  @Nullable
  private Long getGroupStart(@NotNull Node node) {
    Long start = null;
    // A node nested in several groups must start no earlier than the latest of their starts; the
    // result is null when the node is in no group.
    for (Group group : node.getAllGroups()) {
      start = myAxis.later(start, calcGroupStart(group));
    }
    // The combined start is then adjusted to the node's own working calendar.
    return start == null ? null : myAxis.adjustStart(getNodeScheduler(node), EitherKt.right(start));
  }

  @NotNull
  private GanttScheduleResult getNonGroupSchedule(@NotNull Node node) {
    GanttId identity = node.getIdentity();
    GanttScheduleResult cachedSchedule = myNonGroupSchedule.get(identity);
    // Results are reused per identity, which includes failed and backlog results.
    if (cachedSchedule != null) {
      return cachedSchedule;
    }

    return myFallbackSchedulerEnabler
        .withFallbackEnabled(n -> {
          GanttScheduleResult result;
          try {
            ScheduleParameters params = getScheduleParams(n);
            if (!params.isBacklogged()) {
              GanttSchedule schedule = scheduleNonGroup(n, params);
              updateConstraintSlack(n, schedule, params);
              updateSchedulingConflicts(n, schedule, params);
              result = schedule;
            } else {
              result = BacklogSchedule.INSTANCE;
            }
          } catch (ScheduleException e) {
            logScheduleException("Failed to schedule ", node, e);
            result = InvalidSchedule.SCHEDULING_ERROR;
          }
          myNonGroupSchedule.put(n.getIdentity(), result);
          return result;
        })
        .apply(node);
  }

  private GanttScheduleResult getGroupSchedule(
      @NotNull Group group
  ) {
    try {
      // A group's span is the wider envelope of its members' schedules.
      ScheduledRanges ranges = scheduleRows(group.getGroupMembers());
      if (ranges != null) {
        GanttSchedule schedule = ranges.getWider();
        // Slack and conflicts are only tracked for forward scheduling.
        if (myWantedDirection.isForward()) {
          ScheduleParameters params = getScheduleParams(group);
          updateConstraintSlack(group, schedule, params);
          updateSchedulingConflicts(group, schedule, params);
        }
        return schedule;
      }
    } catch (ScheduleException e) {
      logScheduleException("Failed to schedule ", group, e);
    }
    // Reached when no member had a real schedule or when scheduling failed.
    return InvalidSchedule.EMPTY_GROUP;
  }

  private long getProjectStart(@NotNull Node node) {
    // Cached per resource calendar id, so each calendar adjusts the project constraint once.
    return myTaskProjectStarts
        .computeIfAbsent(node.getResourceScheduler().getId(), scheduler -> myAxis.adjustStart(node.getResourceScheduler(), myProjectConstraint));
  }

  @Nullable
  private Long getEarliestStart(@NotNull Node node) {
    return getEarliestStart(node, Collections.emptySet());
  }

  @Nullable
  private Long getEarliestStart(@NotNull Node node, @NotNull Set<Node> excludeNodes) {
    Long timestamp = myAxis.later(getF2S(node, excludeNodes), getS2S(node, excludeNodes));
    if (timestamp == null) return null;

    long adjusted = myAxis.adjustStart(getNodeScheduler(node), EitherKt.right(timestamp));
    // If adjusting to working time moved the value back before the dependency boundary, it is
    // pushed forward by the axis precision so the dependency still holds.
    if (myAxis.isLater(timestamp, adjusted)) {
      adjusted = myAxis.adjustStartPlusPrecision(getNodeScheduler(node), adjusted);
    }
    return adjusted;
  }

  @Nullable
  private Long getEarliestFinish(@NotNull Node node) {
    return getEarliestFinish(node, Collections.emptySet());
  }

  @Nullable
  private Long getEarliestFinish(@NotNull Node node, @NotNull Set<Node> excludeNodes) {
    // Finish-side counterpart of getEarliestStart, combining finish-to-finish and start-to-finish
    // boundaries.
    Long timestamp = myAxis.later(getF2F(node, excludeNodes), getS2F(node, excludeNodes));
    if (timestamp == null) return null;

    long adjusted = myAxis.adjustFinish(getNodeScheduler(node), timestamp);
    if (myAxis.isLater(timestamp, adjusted)) {
      adjusted = myAxis.adjustFinishPlusPrecision(getNodeScheduler(node), adjusted);
    }
    return adjusted;
  }

  private void updateConstraintSlack(@NotNull Node node,
                                     @NotNull GanttSchedule schedule,
                                     @NotNull ScheduleParameters p) {
    // Slack is only tracked for forward scheduling.
    if (myWantedDirection.isBackward()) return;

    CalendarScheduler scheduler = getNodeScheduler(node);
    long start = schedule.getStart(myAxis);
    long finish = schedule.getFinish(myAxis);
    Long startSlack = null;
    Long finishSlack = null;
    // Slack is measured only for nodes with a start-no-later or finish-no-later constraint, as
    // working time between the earliest possible and the scheduled dates.
    if (p.getStartNoLater() != null || p.getFinishNoLater() != null) {
      // If one of the two measurements throws, any value already computed is kept and merged
      // below.
      try {
        startSlack = myAxis.diff(scheduler, p.getEarliestStart(), start).toMillis();
        finishSlack = myAxis.diff(scheduler, p.getEarliestFinish(), finish).toMillis();
      } catch (ScheduleException e) {
        logScheduleException("Cannot calculate slacks for", node, e);
      }
    }
    // The smaller of the two slacks is kept; nothing is stored when both are null.
    Long freeSlack = mergeSlack(startSlack, finishSlack);
    if (freeSlack != null){
      myConstraintSlacks.put(node, freeSlack);
    }
  }

  private void updateSchedulingConflicts(@NotNull Node node,
                                         @NotNull GanttSchedule schedule,
                                         @NotNull ScheduleParameters p) {
    // Conflicts are only tracked for forward scheduling.
    if (myWantedDirection.isBackward()) return;

    long start = schedule.getStart(myAxis);
    long finish = schedule.getFinish(myAxis);
    Set<ConflictType> ignoredForNode = myIgnoredConflicts.get(node.getRowId());
    Long startByDependencies = p.getStartByDependencies();
    Long finishByDependencies = p.getFinishByDependencies();
    Long manualStart = p.getManualStart();
    Long manualFinish = p.getManualFinish();
    boolean isFixedDuration = isFixedDuration(node);

    // We consider such conflicts only when a node explicitly has a fixed duration or manual start/finish
    if (manualStart != null || manualFinish != null || isFixedDuration) {
      try {
        // getDiff returns a negative value when the dependency boundary lies after the scheduled
        // date, and zero otherwise.
        long startDiff = getDiff(start, startByDependencies, node.getCalendarScheduler(), node.getIdentity());
        long finishDiff = getDiff(finish, finishByDependencies, node.getCalendarScheduler(), node.getIdentity());

        // The more negative of the two differences decides whether a start or a finish conflict is
        // reported.
        long minDiff = Long.min(startDiff, finishDiff);

        long maxEstimate = node.getResourceScheduler().diff(start, finish).toMillis();

        // Only one dependency conflict is added per node, the one with the larger overrun.
        if (minDiff < 0) {
          if (startDiff == minDiff) {
            assert startByDependencies != null;
            if (!isAgileMsStartConflict(node, start)) {
              addConflict(node, startByDependencies, -startDiff, maxEstimate, ConflictType.MS_D_S, ignoredForNode);
            }
          } else {
            if (!isAgileMsFinishConflict(node, finish)) {
              assert finishByDependencies != null;
              // The expected start is derived back from the required finish, using the group span,
              // the task estimate, or zero for other nodes.
              Duration estimate = node instanceof Group ? node.getCalendarScheduler().diff(start, finish) :
                  node instanceof Task ? ((Task) node).getEstimate() :
                      Duration.ZERO;
              CalendarScheduler scheduler = getNodeScheduler(node);
              long expectedStart = myAxis.start(scheduler, finishByDependencies, estimate);
              addConflict(node, expectedStart, -finishDiff, maxEstimate, ConflictType.MS_D_F, ignoredForNode);
            }
          }
        }

        // Fixed-duration conflict: the estimate does not fit into the working time between the
        // scheduled start and finish.
        if (isFixedDuration) {
          assert node instanceof Task;
          Task task = (Task) node;
          long estimate = task.getEstimate().toMillis();
          if (estimate > maxEstimate) {
            addFixedDurationConflict(task, start, maxEstimate, ignoredForNode);
          }
        }
      } catch (ScheduleException e) {
        logScheduleException("Cannot handle scheduling conflicts for", node, e);
      }
    }
  }

  // MS-D-S is not an actual conflict for Agile tasks from one sprint
  private boolean isAgileMsStartConflict(@NotNull Node node, long start) {
    // Incoming start-side links are finish-to-start and start-to-start; finish-side links are
    // finish-to-finish and start-to-finish.
    return isAgileConflict(node,
        Stream.concat(myAxis.fsDependencies(node).stream(), myAxis.ssDependencies(node).stream()),
        this::getEarliestStart,
        start);
  }

  // MS-D-F is not an actual conflict for Agile tasks from one sprint
  private boolean isAgileMsFinishConflict(@NotNull Node node, long finish) {
    return isAgileConflict(node,
        Stream.concat(myAxis.ffDependencies(node).stream(), myAxis.sfDependencies(node).stream()),
        this::getEarliestFinish,
        finish);
  }

  // Do not consider both start and finish conflicts for agile tasks from one sprint
  private boolean isAgileConflict(@NotNull Node node,
                                  @NotNull Stream<Node> nodes,
                                  @NotNull BiFunction<Node, Set<Node>, Long> dependencyConstraintProvider,
                                  long timestamp) {
    // Returns true when the conflict should be dropped. Backward scheduling never drops it.
    if (myWantedDirection.isBackward()) {
      return false;
    }

    if (node instanceof Task) {
      Task task = (Task) node;
      if (task.isSprintUsed()) {
        Long sprintId = task.getSprintId();
        assert sprintId != null;
        // Predecessors in the same sprint are excluded; if the remaining boundary no longer lies
        // after the timestamp, the overrun came only from the sprint mates. A null boundary gives
        // a diff of zero, so a task whose predecessors are all in its sprint never reports this
        // conflict.
        Set<Node> excludeNodes = nodes
            .filter(incomingNode -> incomingNode instanceof Task && ((Task) incomingNode).isSprintUsed() && sprintId.equals(((Task) incomingNode).getSprintId()))
            .collect(Collectors.toSet());
        return getDiff(timestamp, dependencyConstraintProvider.apply(node, excludeNodes), node.getCalendarScheduler(), node.getIdentity()) >= 0;
      }
    }

    return false;
  }

  private void addFixedDurationConflict(@NotNull Task task, long start, long maxEstimate, @Nullable Set<ConflictType> ignoredForNode) {
    long currentEstimate = task.getEstimate().toMillis();
    long suggestedEstimate = maxEstimate;

    // A zero available time gets no suggestion; otherwise the suggested estimate starts as the
    // whole available working time.
    if (suggestedEstimate > 0) {
      EstimationSettings estimationSettings = myServiceProvider.getConfig().getEstimationSettings(task.getRowId());
      if (shouldTrimStoryPointsEstimate(estimationSettings)) {
        double coefficient = estimationSettings.readCoefficient();
        StoryPointsValueRangeAdjuster adjuster = myStoryPointValueRangeFactory.fromConfig(estimationSettings.readValueRanges());

        // Converts to story points as seconds divided by the coefficient, lets the value-range
        // adjuster lower it, and converts back. With coefficient 3600 and 10,800,000 ms available,
        // that is 3 points; if the adjuster lowers it to 2, the suggestion becomes 7,200,000 ms.
        double storyPoints = adjuster.adjustDown((double) TimeUnit.MILLISECONDS.toSeconds(suggestedEstimate) / coefficient);
        suggestedEstimate = TimeUnit.SECONDS.toMillis(Math.round(storyPoints * coefficient));
      }

      if (suggestedEstimate <= maxEstimate) {
        EstimateChange testChange = new EstimateChange(task.getRowId(), Duration.ofMillis(suggestedEstimate), Duration.ofMillis(currentEstimate));
        // The suggestion is kept only if the attribute provider accepts the trial estimate change;
        // otherwise zero signals that no trimmed value is offered.
        if (!myServiceProvider.getAttributeProvider().canApply(testChange)) {
          // If current conflict suggestion could not be applied, we do not trim the field
          suggestedEstimate = 0;
        }
      } else {
        suggestedEstimate = 0;
      }
    }

    // The conflict amount is the part of the current estimate beyond the suggestion.
    addConflict(task, start, currentEstimate - suggestedEstimate, suggestedEstimate, ConflictType.FD_E_W, ignoredForNode);
  }

  private long getDiff(long t1, @Nullable Long t2, DurationMeasurer durationMeasurer, GanttId id) {
    // Only a boundary t2 after t1 yields a value; any other case, including a null t2, returns
    // zero.
    if (t2 != null && t2 > t1) {
      try {
        return durationMeasurer.diff(t2, t1).toMillis();
      } catch (ScheduleException e) {
        Instant instant1 = Instant.ofEpochMilli(t1);
        Instant instant2 = Instant.ofEpochMilli(t2);
        String message = "Failed to calculate diff on [" + instant1 + " : " + instant2 + "] for item " + id + ". Falling back to default calendar";
        ScheduleExceptionKt.report(e, logger, message);
        // On a calendar failure the error is reported and the instance's default measurer is used
        // instead.
        return myDurationMeasurer.diff(t2, t1).toMillis();
      }
    }
    return 0;
  }

  private void addConflict(@NotNull Node node,
                           long expectedTime,
                           long diff,
                           long estimate,
                           ConflictType conflictType,
                           @Nullable Set<ConflictType> ignoredForNode) {
    // Ignored conflicts are still recorded, with a flag set, so callers can show or filter them.
    boolean ignored = ignoredForNode != null && ignoredForNode.contains(conflictType);
    mySchedulingConflicts.put(node.getIdentity(), new SchedulingConflict(conflictType, expectedTime, diff, estimate, ignored));
  }

  private static Long mergeSlack(@Nullable Long s1, @Nullable Long s2) {
    if (s1 == null) return s2;
    if (s2 == null) return s1;
    return Math.min(s1, s2);
  }

  @Nullable
  private Long getAdjustedConstraint(@NotNull Node node, @NotNull ConstraintType type, boolean isManual) {
    GanttConstraint constraint = node.getConstraint();
    // The requested type is mapped through the axis, and only a constraint of that mapped type
    // counts.
    if (constraint == null || constraint.getType() != myAxis.constraint(type)) {
      return null;
    }

    // Manual dates take priority over date constraints.
    if (isManual) {
      logger.info("Ignoring constraint " + constraint.getType() + " for " + node.getRowId() + " because of the manual start");
      return null;
    }

    CalendarScheduler scheduler = node.getResourceScheduler();
    // The constraint date is converted in the resource calendar and adjusted as a start or a
    // finish according to its type.
    long timestamp = scheduler.toTimestamp(constraint.getDateTime());
    return type.isStart() ? myAxis.adjustStart(scheduler, EitherKt.right(timestamp)) : myAxis.adjustFinish(scheduler, timestamp);
  }

  @Nullable
  private Long getF2S(@NotNull Node node, @NotNull Set<Node> excludeNodes) {
    // Without exclusions the axis lookup is used directly; otherwise predecessors in excludeNodes
    // are filtered out.
    Function<Node, Set<NodeDependency>> dependenciesGetter = excludeNodes.isEmpty() ?
        myAxis::fsNodeDependencies :
        n -> myAxis.fsNodeDependencies(node).stream().filter(dep -> !excludeNodes.contains(dep.getNode())).collect(Collectors.toSet());

    return getDependencyBoundary(node, dependenciesGetter, myAxis::fsBoundary);
  }

  @Nullable
  private Long getS2S(@NotNull Node node, @NotNull Set<Node> excludeNodes) {
    Function<Node, Set<NodeDependency>> dependenciesGetter = excludeNodes.isEmpty() ?
        myAxis::ssNodeDependencies :
        n -> myAxis.ssNodeDependencies(node).stream().filter(dep -> !excludeNodes.contains(dep.getNode())).collect(Collectors.toSet());

    return getDependencyBoundary(node, dependenciesGetter, myAxis::ssBoundary);
  }

  @Nullable
  private Long getF2F(@NotNull Node node, @NotNull Set<Node> excludeNodes) {
    Function<Node, Set<NodeDependency>> dependenciesGetter = excludeNodes.isEmpty() ?
        myAxis::ffNodeDependencies :
        n -> myAxis.ffNodeDependencies(node).stream().filter(dep -> !excludeNodes.contains(dep.getNode())).collect(Collectors.toSet());

    return getDependencyBoundary(node, dependenciesGetter, myAxis::ffBoundary);
  }

  @Nullable
  private Long getS2F(@NotNull Node node, @NotNull Set<Node> excludeNodes) {
    Function<Node, Set<NodeDependency>> dependenciesGetter = excludeNodes.isEmpty() ?
        myAxis::sfNodeDependencies :
        n -> myAxis.sfNodeDependencies(node).stream().filter(dep -> !excludeNodes.contains(dep.getNode())).collect(Collectors.toSet());

    return getDependencyBoundary(node, dependenciesGetter, myAxis::sfBoundary);
  }

  @Nullable
  private Long getDependencyBoundary(@NotNull Node node, @NotNull Function<Node, Set<NodeDependency>> dependenciesGetter, @NotNull Function<ScheduledRanges, Long> boundaryChooser) {
    // Returns null when there are no links or no predecessor has a real schedule; otherwise the
    // chooser picks the relevant edge of the lag-adjusted envelope.
    Set<NodeDependency> dependencies = dependenciesGetter.apply(node);
    if (!CollectionUtils.isEmpty(dependencies)) {
      ScheduledRanges ranges = scheduleDependentRows(dependencies);
      return ranges != null ? boundaryChooser.apply(ranges) : null;
    }
    return null;
  }

  @NotNull
  private static CalendarScheduler getNodeScheduler(@NotNull Node node) {
    // Fixed-duration nodes are measured on the calendar scheduler and all others on the resource
    // scheduler.
    return isFixedDuration(node) ? node.getCalendarScheduler() : node.getResourceScheduler();
  }

  @NotNull
  private static Duration getEstimate(@NotNull Node node) {
    if (node instanceof Task) {
      Task task = (Task) node;
      // The fixed duration replaces the estimate only when it is set; sprint tasks or tasks with
      // both manual dates and no fixed duration keep their estimate.
      return isFixedDuration(task) && task.getFixedDuration() != null ? task.getFixedDuration() : task.getEstimate();
    }
    return Duration.ZERO;
  }

  private static boolean isFixedDuration(@NotNull Node node) {
    if (!(node instanceof Task)) {
      return false;
    }
    Task task = (Task) node;
    boolean hasManualStart = task.getManualStart() != null;
    boolean hasManualFinish = task.getManualFinish() != null;
    boolean isAgile = task.isSprintUsed();
    boolean hasFixedDuration = task.getFixedDuration() != null && !task.getFixedDuration().isNegative();
    // Only tasks can be fixed-duration, via a sprint, a non-negative fixed duration, or both
    // manual dates set.
    return isAgile || hasFixedDuration || (hasManualStart && hasManualFinish);
  }

  private static void logScheduleException(String message, @NotNull Node node, ScheduleException e) {
    ScheduleExceptionKt.reportWithCauseChain(e, logger, message + " RowId: " + node.getRowId() + " Item: " + node.getIdentity() + ".");
  }

  private static boolean shouldTrimStoryPointsEstimate(@NotNull EstimationSettings settings) {
    // Trimming applies to story-point custom estimates when time tracking is off or the custom
    // estimate is preferred.
    return settings.isCustomEstimateEnabled() &&
        settings.readCustomEstimateFormat() == CustomEstimateFormat.STORY_POINTS &&
        (!settings.isTimeTrackingEnabled() || settings.shouldPreferCustomEstimate());
  }
}

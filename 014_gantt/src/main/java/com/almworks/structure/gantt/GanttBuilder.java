/*
 * Builds a Gantt chart from structure rows in a fixed sequence: it gets a basic graph update from
 * a source, loads row attributes, builds a Gantt graph, and schedules it forward. It then
 * schedules the graph backward from the forward finish, derives slacks from both schedules, turns
 * nodes into bars, and collects hidden bars, dependency arrows and resource allocation. build only
 * wraps the previous basic graph into a source and calls buildFromSource; the private static
 * helpers all read the forward schedule. An interruption watcher is pinged periodically for the
 * whole build and is unregistered in a finally block. Scheduling errors get diagnostics attached
 * and are rethrown.
 */
package com.almworks.structure.gantt;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.attributes.GanttAttributes;
import com.almworks.structure.gantt.attributes.GanttCachedAttributeProvider;
import com.almworks.structure.gantt.calendar.ByPassingScheduler;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.DurationMeasurer;
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider;
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler;
import com.almworks.structure.gantt.calendar.index.ScheduleException;
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.GanttConfigBean;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.SchedulingSettings;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.estimate.storypoint.StoryPointValueRangeFactory;
import com.almworks.structure.gantt.graph.GanttGraph;
import com.almworks.structure.gantt.graph.GraphBuilder;
import com.almworks.structure.gantt.graph.Milestone;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.graph.NodeDependency;
import com.almworks.structure.gantt.graph.Task;
import com.almworks.structure.gantt.graph.basic.BasicGraph;
import com.almworks.structure.gantt.graph.basic.BasicGraphSource;
import com.almworks.structure.gantt.graph.basic.BasicGraphUpdate;
import com.almworks.structure.gantt.graph.basic.DefaultBasicGraphSource;
import com.almworks.structure.gantt.graph.diagnostics.GanttSchedulingError;
import com.almworks.structure.gantt.perfstats.PerformanceAction;
import com.almworks.structure.gantt.perfstats.PerformanceDataProvider;
import com.almworks.structure.gantt.perfstats.StopWatch;
import com.almworks.structure.gantt.resources.ResourceAllocation;
import com.almworks.structure.gantt.resources.ResourceAllocationBuilder;
import com.almworks.structure.gantt.scheduling.ConflictType;
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler;
import com.almworks.structure.gantt.scheduling.GanttSchedule;
import com.almworks.structure.gantt.scheduling.GraphScheduler;
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactory;
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactoryImpl;
import com.almworks.structure.gantt.scheduling.SchedulingConflict;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.almworks.structure.gantt.services.ResolutionProvider;
import com.almworks.structure.gantt.services.SlackCalculator;
import com.almworks.structure.gantt.settings.GanttDarkFeatures;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.atlassian.annotations.PublicApi;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSet.Builder;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.util.TypeUtils.nnl;
import static com.almworks.structure.gantt.BarDependency.DependencyError.GENERIC;
import static com.almworks.structure.gantt.BarDependency.DependencyError.GROUP_TO_MEMBER;
import static com.almworks.structure.gantt.BarDependency.DependencyError.MEMBER_TO_GROUP;
import static com.almworks.structure.gantt.BarType.GROUP;
import static com.almworks.structure.gantt.BarType.MILESTONE;
import static com.almworks.structure.gantt.BarType.TASK;
import static com.almworks.structure.gantt.calendar.CalendarScheduler.createZonedCalendarScheduler;
import static com.almworks.structure.gantt.calendar.index.ScheduleExceptionKt.report;
import static com.almworks.structure.gantt.graph.Direction.BACKWARD;
import static com.almworks.structure.gantt.util.EitherKt.right;
import static com.almworks.structure.gantt.util.SandboxAttributesUtilsKt.getSandboxedAttributes;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.ofNullable;

@PublicApi
public class GanttBuilder {
  private static final Logger logger = LoggerFactory.getLogger(GanttBuilder.class);
  /**
   * Used only for the start-after-finish messages in createGanttBar, all under the "gantt-builder"
   * key.
   */
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * One second expressed in milliseconds; it is the period at which the pinger calls the
   * interruption watcher during a build.
   */
  private static final long PING_PERIOD = TimeUnit.SECONDS.toMillis(1);

  private final ResourceAllocationBuilder myAllocationBuilder;
  private final StoryPointValueRangeFactory myStoryPointValueRangeFactory;
  /**
   * Passed to every InterruptionWatcher created by buildFromSource.
   */
  private final GanttDarkFeatures myGanttDarkFeatures;
  private final Pinger myPinger;
  /**
   * Called once at the start of buildFromSource and also handed to the interruption watcher as its
   * check callback.
   */
  private final StoppedChecker myChecker;

  /**
   * The story point factory is created once per builder and is shared by every build through the
   * scheduler factory.
   */
  public GanttBuilder(ResourceAllocationBuilder allocationBuilder, GanttDarkFeatures ganttDarkFeatures, Pinger pinger,
      StoppedChecker checker) {
    myAllocationBuilder = allocationBuilder;
    myGanttDarkFeatures = ganttDarkFeatures;
    myPinger = pinger;
    myChecker = checker;
    myStoryPointValueRangeFactory = new StoryPointValueRangeFactory();
  }

  /**
   * lastBbasicGraph may be null; together with rowsInfo it goes into a DefaultBasicGraphSource,
   * and every other argument is passed on to buildFromSource unchanged.
   */
  @NotNull
  public <ConfigBean extends GanttConfigBean> GanttChart build(
      @NotNull RowsInfo rowsInfo,
      @Nullable BasicGraph lastBbasicGraph,
      @NotNull GanttCachedAttributeProvider cachedAttributeProvider,
      @NotNull Map<GanttId, Map<ItemIdentity, Integer>> assignments,
      @NotNull GanttAssembly assembly,
      @NotNull TimelineIndexProvider timelineIndexProvider,
      @NotNull AvailabilityIndexProvider availabilityIndexProvider,
      @NotNull ZoneProvider zoneProvider,
      @NotNull GanttServiceProvider<ConfigBean, ?> serviceProvider,
      @NotNull SchedulingConstraint constraint,
      @NotNull WorkCalendar calendar,
      @NotNull Map<Long, Set<ConflictType>> ignoredConflicts
  ) {
    BasicGraphSource basicGraphSource = new DefaultBasicGraphSource(rowsInfo, lastBbasicGraph);
    return buildFromSource(
      rowsInfo,
      basicGraphSource,
      cachedAttributeProvider,
      assignments,
      assembly,
      timelineIndexProvider,
      availabilityIndexProvider,
      zoneProvider,
      serviceProvider,
      constraint,
      calendar,
      ignoredConflicts
    );
  }

  /**
   * Each phase ends with a watch() call whose result is reported under that phase's
   * PerformanceAction, and the collected timings are stored in the returned chart.
   */
  @NotNull
  public <ConfigBean extends GanttConfigBean> GanttChart buildFromSource(
    @NotNull RowsInfo rowsInfo,
    @NotNull BasicGraphSource basicGraphSource,
    @NotNull GanttCachedAttributeProvider cachedAttributeProvider,
    @NotNull Map<GanttId, Map<ItemIdentity, Integer>> assignments,
    @NotNull GanttAssembly assembly,
    @NotNull TimelineIndexProvider timelineIndexProvider,
    @NotNull AvailabilityIndexProvider availabilityIndexProvider,
    @NotNull ZoneProvider zoneProvider,
    @NotNull GanttServiceProvider<ConfigBean, ?> serviceProvider,
    @NotNull SchedulingConstraint constraint,
    @NotNull WorkCalendar calendar,
    @NotNull Map<Long, Set<ConflictType>> ignoredConflicts
  ) {
    // Runs before any work or pinging starts, so a build that is already stopped fails without
    // touching the graph.
    myChecker.check();
    StopWatch stopWatch = new StopWatch();

    ResourceCalendarProvider resourceCalendarProvider = serviceProvider.getResourceSettingsProvider();

    PerformanceDataProvider performanceDataProvider = serviceProvider.getPerformanceDataProvider();

    // Declared outside the try so the catch block can copy them into the error diagnostics; they
    // stay null if the failure happens before they are assigned.
    Map<Long, GanttAttributes> timingDetailsAttributes = null;
    BasicGraphUpdate graphUpdate = null;

    // The watcher is registered with the pinger before any heavy step, and each checkInterrupted
    // call below marks a point where a stopped build can leave.
    InterruptionWatcher interruptionWatcher = new InterruptionWatcher(myGanttDarkFeatures, myChecker::check);
    myPinger.ping(interruptionWatcher, PING_PERIOD);
    try {
      graphUpdate = basicGraphSource.getBasicGraphUpdate(assembly, serviceProvider.getLinkProvider());
      interruptionWatcher.checkInterrupted();
      performanceDataProvider.actionCompleted(PerformanceAction.BASIC_GRAPH_TIME, stopWatch.watch());

      Map<Long, GanttAttributes> attributes = cachedAttributeProvider.getAttributes(rowsInfo);
      // Keeps a reference to the loaded attributes so that the diagnostics in the catch block can
      // include it.
      timingDetailsAttributes = attributes;
      interruptionWatcher.checkInterrupted();
      performanceDataProvider.actionCompleted(PerformanceAction.ATTRIBUTES_TIME, stopWatch.watch());

      // This scheduler uses the fallback timeline in the default zone. It serves the graph
      // builder, the forward fallback enabler and the fallback measurer for bar durations.
      IndexedWorkCalendarScheduler fallbackScheduler = new IndexedWorkCalendarScheduler(
          timelineIndexProvider.getFallback(), serviceProvider.getPrecisionManager(),
          zoneProvider.getDefaultZone(), false);

      // Measures with the chart's own calendar in the default zone and is given to the graph
      // builder.
      CalendarScheduler viewDurationMeasurer = CalendarScheduler.createZonedCalendarScheduler(
        zoneProvider.getDefaultZone(), serviceProvider.getPrecisionManager(), calendar, timelineIndexProvider);

      // A positive value of this system property makes the build sleep that many milliseconds
      // before the graph is built; an interrupt during the sleep is swallowed.
      long testStallingDelay = TypeUtils.lv(System.getProperty("structure.gantt.settings.test.stallingDelay"), 0);
      if (testStallingDelay > 0) {
        try {
          Thread.sleep(testStallingDelay);
        } catch (InterruptedException ignored) {
        }
      }
      // The watcher is passed into graph construction as well, so long graph builds can also be
      // interrupted.
      GanttGraph ganttGraph = new GraphBuilder(timelineIndexProvider, assembly, attributes, serviceProvider,
          fallbackScheduler, viewDurationMeasurer).build(graphUpdate, assignments, interruptionWatcher);
      performanceDataProvider.actionCompleted(PerformanceAction.GANTT_GRAPH_TIME, stopWatch.watch());
      // With no nodes, the chart has no bars, dependencies or allocation, only the assembly's
      // hidden bars. Its range is zero-length at the current time, and it still carries the basic
      // graph and attributes.
      if (ganttGraph.getNodes().size() == 0) {
        long now = Instant.now().toEpochMilli();
        return new GanttChart(emptyList(), getHiddenBars(assembly, emptyMap()), emptySet(), emptyMap(),
            new TimestampRange(now, now), calendar, graphUpdate.getGraph(), attributes,
            performanceDataProvider.timings());
      }

      // mapping node (task) to the calendar scheduler
      Function<Node, CalendarScheduler> workCalendarSchedulerSupplier = n -> {
        // A node with no entry in assignments is treated as having no resources, and zone and
        // calendar are chosen for that empty map. getGanttBars applies this function once per bar,
        // so every bar gets its own scheduler.
        Map<ItemIdentity, Integer> nodeAssignments = assignments.getOrDefault(n.getIdentity(), Collections.emptyMap());
        ZoneId resourceTimezone = zoneProvider.getZone(nodeAssignments);
        WorkCalendar nodeCalendar = resourceCalendarProvider.getCalendar(nodeAssignments);
        return createZonedCalendarScheduler(
          resourceTimezone, serviceProvider.getPrecisionManager(), nodeCalendar, timelineIndexProvider);
      };

      // fallback schedulers for straight and reverse scheduling
      FallbackSchedulerEnabler straightFallback = new FallbackSchedulerEnabler(fallbackScheduler);
      // The reverse pass uses this enabler instead of the indexed fallback used by the forward
      // pass.
      FallbackSchedulerEnabler paleozoicFallback = FallbackSchedulerEnabler.paleozoic();

      // resolved attribute provider
      ResolutionProvider resolutionProvider = rowId ->
          ofNullable(attributes.get(rowId)).map(GanttAttributes::isResolved).orElse(false);

      //scheduling tasks
      TimeAxis axis = constraint.getAxis();
      // Runs in the system zone rather than the default zone and is handed to every scheduler the
      // factory creates.
      DurationMeasurer byPassingScheduler = new ByPassingScheduler(zoneProvider.getSystemZone());
      interruptionWatcher.checkInterrupted();
      // A single factory builds both the forward and the reverse scheduler. Both therefore share
      // the ignored conflicts, resolution provider, story point factory and interruption watcher.
      GraphSchedulerFactory schedulerFactory = new GraphSchedulerFactoryImpl(byPassingScheduler, ignoredConflicts,
          resolutionProvider, serviceProvider, myStoryPointValueRangeFactory, interruptionWatcher);
      GraphScheduler straightScheduler = schedulerFactory.createScheduler(ganttGraph, straightFallback, constraint);
      // Reads the leveling delay straight from the row's attributes. It is used by the forward
      // schedule and later by the bars of tasks that do not use a sprint.
      LongFunction<Long> levelingDelayProvider = rowId -> attributes.get(rowId).getLevelingDelay();
      ScheduledGraph straightSchedule = straightScheduler.schedule(levelingDelayProvider);
      // The forward range is both the chart's range and the anchor for the reverse pass.
      TimestampRange range = straightSchedule.getRange();

      // The reverse pass runs on the reversed axis and starts at the forward finish. For example,
      // a forward range ending at F makes the backward schedule work back from F, and
      // SlackCalculator compares the two schedules.
      SchedulingConstraint reversedConstraint = new SchedulingConstraint(axis.reverse(), right(range.getFinish()));
      interruptionWatcher.checkInterrupted();
      GraphScheduler reverseScheduler =
          schedulerFactory.createScheduler(ganttGraph, paleozoicFallback, reversedConstraint);
      // Unlike the forward pass, the reverse pass gets no leveling delay provider.
      ScheduledGraph reverseSchedule = reverseScheduler.schedule();
      performanceDataProvider.actionCompleted(PerformanceAction.SCHEDULING_TIME, stopWatch.watch());

      interruptionWatcher.checkInterrupted();
      LongPredicate isTypeEditable = assembly::isTypeEditable;
      SlackCalculator calculator = new SlackCalculator(ganttGraph, axis, straightSchedule, reverseSchedule, straightFallback, resolutionProvider);
      Map<Node, SlackCalculator.SlackInfo> slacks = calculator.calculate();
      // Bars are keyed by row id. Rows missing from this map cannot be looked up by the allocation
      // lambdas further down.
      Map<Long, GanttBar> bars =
          getGanttBars(straightSchedule, assignments, fallbackScheduler, workCalendarSchedulerSupplier,
              levelingDelayProvider, slacks, isTypeEditable, serviceProvider.getConfig(), attributes);
      // Combines the assembly's hidden rows with nodes whose forward schedule is invalid, each
      // with its hiding reason.
      List<HiddenBar> hiddenBars = getHiddenBars(assembly, straightSchedule.getInvalidSchedules());

      performanceDataProvider.actionCompleted(PerformanceAction.SLACK_AND_PROGRESS_TIME, stopWatch.watch());
      interruptionWatcher.checkInterrupted();
      Set<BarDependency> dependencies = buildDependencies(ganttGraph, straightSchedule);
      stopWatch.watch(); // dependencies time is not recorded
      interruptionWatcher.checkInterrupted();

      // The allocation builder gets each row's estimate and fixed-duration flag from the bars
      // built above, so it depends on bars being computed first.
      Map<ItemIdentity, ResourceAllocation> allocation = myAllocationBuilder.getAllocation(straightSchedule,
          assignments, zoneProvider, resourceCalendarProvider, availabilityIndexProvider,
          serviceProvider.getMaxCapacityResolver(), rowId -> Duration.ofMillis(bars.get(rowId).getEstimate()),
          rowId -> bars.get(rowId).isFixedDuration());
      interruptionWatcher.checkInterrupted();
      performanceDataProvider.actionCompleted(PerformanceAction.RESOURCE_ALLOCATION_TIME, stopWatch.watch());
      return new GanttChart(bars.values(), hiddenBars, dependencies, allocation, range, calendar, graphUpdate.getGraph(),
          attributes, performanceDataProvider.timings());
    } catch (GanttSchedulingError e) {
      // graphUpdate is null when getBasicGraphUpdate itself failed, and attributes are null when
      // loading failed. The error is rethrown unchanged after the diagnostics are filled in.
      e.diagnostics().lastBasicGraph = graphUpdate != null ? graphUpdate.getGraph() : null;
      e.diagnostics().basicGraphUpdate = graphUpdate;
      e.diagnostics().rowsInfo = rowsInfo;
      e.diagnostics().configBean = serviceProvider.getConfig().getBean();
      e.diagnostics().attributes = timingDetailsAttributes;
      throw e;
    }
    finally {
      // Runs on every exit, including the early return for an empty graph and any exception, so
      // the pinger never keeps calling a finished watcher.
      interruptionWatcher.stop();
      myPinger.stopPinging(interruptionWatcher);
    }
  }

  /**
   * Scheduled nodes come first, then backlog tasks. Unavailable nodes are dropped, and each
   * remaining node becomes a bar measured with its own resource calendar. Collectors.toMap throws
   * IllegalStateException if two nodes share a row id.
   */
  @NotNull
  private static Map<Long, GanttBar> getGanttBars(ScheduledGraph straightSchedule,
      Map<GanttId, Map<ItemIdentity, Integer>> assignments, DurationMeasurer fallbackMeasurer,
      Function<Node, CalendarScheduler> durationMeasurerSupplier, LongFunction<Long> levelingDelayProvider,
      Map<Node, SlackCalculator.SlackInfo> slacks, LongPredicate isTypeEditable, Config<?> config,
      Map<Long, GanttAttributes> attributes) {
    Stream<Node> scheduledNodes = straightSchedule.getScheduledNodes().stream();
    Stream<Task> backlogNodes = straightSchedule.getBacklogNodes().stream();
    return Stream.concat(scheduledNodes, backlogNodes)
        .filter(Node::isAvailable)
        .map(n ->
            createGanttBar(n, straightSchedule, slacks, assignments, durationMeasurerSupplier.apply(n),
                levelingDelayProvider, fallbackMeasurer, isTypeEditable, config, attributes))
        .collect(Collectors.toMap(GanttBar::getRowId, Function.identity()));
  }

  /**
   * Rows from the assembly are added only when seenRows.include returns true for them. Rows from
   * scheduledWithError are appended without that check, so one of them can repeat a row already
   * listed.
   */
  @NotNull
  private static List<HiddenBar> getHiddenBars(@NotNull GanttAssembly assembly,
      @NotNull Map<Node, HidingReason> scheduledWithError) {
    EnumMap<HidingReason, Collection<Long>> hiddenBars = assembly.getHiddenBars();
    List<HiddenBar> result = new ArrayList<>();
    // The set is presized to the total number of listed rows; for example, lists of sizes 3 and 2
    // give a capacity of 5.
    WritableLongSet seenRows = new LongOpenHashSet(hiddenBars.values().stream()
          .reduce(0, (a, b) -> a + b.size(),  Integer::sum));
    hiddenBars
          .forEach((t, c) ->
              c.forEach(id -> {
                if (seenRows.include(id)) {
                  result.add(new HiddenBar(id, t));
                }
              })
          );
    // Each invalidly scheduled node is hidden with the reason the schedule gave for it.
    scheduledWithError.forEach((n, r) -> {
      long rowId = n.getRowId();
      result.add(new HiddenBar(rowId, r));
    });
    return result;
  }

  /**
   * Backlog tasks keep start, finish and duration at 0 and take their board from the backlog
   * scheduling settings. Other nodes take their forward start and finish from the valid schedule.
   * Tasks report their own estimate as work; other bar types report the schedule span measured
   * with the node's calendar scheduler.
   */
  @NotNull
  private static GanttBar createGanttBar(@NotNull Node node, @NotNull ScheduledGraph scheduledGraph,
      @NotNull Map<Node, SlackCalculator.SlackInfo> slacks,
      Map<GanttId, Map<ItemIdentity, Integer>> assignments,
      DurationMeasurer durationMeasurer, LongFunction<Long> levelingDelayProvider,
      DurationMeasurer fallbackMeasurer, @NotNull LongPredicate isTypeEditable,
      @NotNull Config<?> config, @NotNull Map<Long, GanttAttributes> attributes) {
    long rowId = node.getRowId();
    BarType type = node.getBarType();
    // task is null for milestones and groups, and every task-only field below falls back to 0,
    // false or null.
    Task task = type == TASK ? (Task) node : null;
    boolean isInBacklog = scheduledGraph.getBacklogNodes().contains(node);
    SchedulingSettings schedulingSettings = config.getSchedulingSettings(rowId);
    long start = 0L;
    long finish = 0L;
    long duration = 0L;
    long rapidViewId = task != null ? nnl(task.getRapidViewId()) : 0L;
    boolean isMilestoneAtSameDayStart = false;
    long estimate;
    // Backlog nodes have no valid schedule, so this branch reads nothing from the schedule.
    if (isInBacklog && task != null) {
      estimate = task.getEstimate().toMillis();
      rapidViewId = nnl(schedulingSettings.getBacklogBoard());
    } else {
      // The assert only runs with assertions enabled; without them a missing schedule fails on the
      // next line.
      GanttSchedule schedule = scheduledGraph.getValidSchedule(node);
      assert (schedule != null) : node;
      start = schedule.getStart(TimeAxis.STRAIGHT);
      finish = schedule.getFinish(TimeAxis.STRAIGHT);
      estimate = task != null ? task.getEstimate().toMillis() :
          getDiffWithFallback(schedule, node.getCalendarScheduler(), fallbackMeasurer, node.getIdentity());
      // Only the bar's finish is clamped to its start. For example, start 200 and finish 100 give
      // a bar from 200 to 200, while the estimate and duration are still measured from the
      // schedule's own 200 and 100.
      if (start > finish) {
        String message = String.format(
            "Start is scheduled after finish: (rowId: %d, id: \"%s\", type: %s, start: %d, finish: %d, work: %d)",
            node.getRowId(),
            node.getIdentity().serialize(),
            node.getBarType().name(),
            start, finish, estimate);
        considerateLogger.info("gantt-builder", message);
        finish = start;
      }
      // Duration uses the resource calendar of the node's assignees, while the non-task estimate
      // above uses the node's own calendar scheduler.
      duration = getDiffWithFallback(schedule, durationMeasurer, fallbackMeasurer, node.getIdentity());
      isMilestoneAtSameDayStart = schedule.isMilestoneAtSameDayStart();
    }
    // Null for non-tasks and for tasks with no fixed duration.
    Long fixedDuration = ofNullable(task)
        .map(Task::getFixedDuration)
        .map(Duration::toMillis)
        .orElse(null);
    boolean timeTrackingValueUsed = task != null && task.isTimeTrackingValueUsed();
    long sprintId = task != null ? nnl(task.getSprintId()) : 0L;
    long freeSlack = 0;
    long totalSlack = 0;
    long dependentSlacks = 0;
    // Nodes without slack info report 0 for all three slack values.
    SlackCalculator.SlackInfo slackInfo = slacks.get(node);
    if (slackInfo != null) {
      freeSlack = slackInfo.getFreeSlack();
      totalSlack = slackInfo.getTotalSlack();
      dependentSlacks = slackInfo.getSlackByFinishDependencies();
    }
    // Every backlog task counts as using a sprint, and sprint use turns off the manual start and
    // finish flags and the leveling delay.
    boolean useSprint = task != null && (isInBacklog || task.isSprintUsed());
    boolean defaultEstimateUsed = task != null && task.isDefaultEstimateUsed();
    boolean hasManualStart = !useSprint && task != null && ((task.getManualStart() != null));
    boolean hasManualFinish = !useSprint && task != null && (task.getManualFinish() != null);
    // Only a milestone with a milestone date counts; the cast is safe because it is guarded by the
    // type check.
    boolean hasMilestone = type == MILESTONE && ((Milestone) node).getMilestoneDate() != null;
    boolean hasResolutionOnly = hasResolutionOnly(node, schedulingSettings);
    boolean isBarTypeEditable = isTypeEditable.test(rowId);
    Double maxCapacity = task != null ? task.getMaxCapacity() : null;
    Double storyPoints = task != null ? task.getStoryPoints() : null;
    Long levelingDelay = task != null && !useSprint ? levelingDelayProvider.apply(rowId) : null;
    // Groups never report conflicts; other nodes are looked up by identity in the forward
    // schedule.
    Set<SchedulingConflict> conflicts =
          type == GROUP ? emptySet() : scheduledGraph.getSchedulingConflicts(node.getIdentity());

    // Holds the row ids of every group that encloses the node, not just its direct parent group.
    WritableLongSet groupRows = new LongOpenHashSet();
    node.getAllGroups().forEach(n -> groupRows.add(n.getRowId()));

    Double progress = node.getProgress();
    Object security = node.getSecurity();
    int sliceIndex = config.getSliceIndex(rowId);
    boolean resolved = node.isResolved();
    Long parentId = node.getParentId();
    int connectedSubtasksCount = node.getConnectedSubtasksCount();

    // Groups get an empty map; a node missing from assignments gets null from Map.get.
    Map<ItemIdentity, Integer> assignment = type == GROUP ? Collections.emptyMap()
        : assignments.get(node.getIdentity());

    GanttAttributes attr = attributes.get(rowId);
    // Groups and rows without attributes get 0, so no sandbox flag is set for them.
    long sandboxFlags = attr != null && type != GROUP
        ? getSandboxedAttributes(attr, node, useSprint, config).toBitVector()
        : 0L;

    return new GanttBar(type, rowId, start, finish, hasManualStart, hasManualFinish, hasMilestone,
        hasResolutionOnly, isBarTypeEditable, isInBacklog, estimate, duration, fixedDuration, progress,
        freeSlack, totalSlack, dependentSlacks, maxCapacity, levelingDelay, conflicts, storyPoints,
        groupRows, assignment, security, node.hasResourceError(), node.isAutoScheduled(), defaultEstimateUsed,
        sliceIndex, useSprint, sprintId, rapidViewId, resolved, timeTrackingValueUsed, isMilestoneAtSameDayStart,
        parentId, connectedSubtasksCount, sandboxFlags);
  }

  /**
   * A task qualifies only if it does not use a sprint, the settings allow a resolution finish
   * given its manual dates, and it has a resolution date. A milestone qualifies if the settings
   * allow it for its milestone date and it has a resolution date. Groups never qualify.
   */
  private static boolean hasResolutionOnly(
      @NotNull Node node,
      @NotNull SchedulingSettings schedulingSettings
  ) {
    switch (node.getBarType()) {
      case TASK:
        Task task = (Task) node;
        boolean shouldUseResolutionFinish =
          schedulingSettings.canUseResolutionFinish(task.getManualStart(), task.getManualFinish());
        return !task.isSprintUsed() && shouldUseResolutionFinish && task.getResolutionDate() != null;
      case MILESTONE:
        Milestone milestone = (Milestone) node;
        boolean shouldUseResolution = schedulingSettings.canUseResolutionFinish(milestone.getMilestoneDate());
        return shouldUseResolution && milestone.getResolutionDate() != null;
      default:
        return false;
    }
  }

  /**
   * Measures the forward start-to-finish span with the given measurer. On ScheduleException it
   * reports the error and measures again with the fallback; an exception from the fallback
   * propagates to the caller.
   */
  private static long getDiffWithFallback(@NotNull GanttSchedule schedule, @NotNull DurationMeasurer durationMeasurer,
      @NotNull DurationMeasurer fallbackMeasurer, GanttId id) {
    long from = schedule.getStart(TimeAxis.STRAIGHT);
    long to = schedule.getFinish(TimeAxis.STRAIGHT);
    try {
      return durationMeasurer.diff(from, to).toMillis();
    } catch (ScheduleException e) {
      report(e, logger, getDiffErrorMessage(id, from, to));
      return fallbackMeasurer.diff(from, to).toMillis();
    }
  }

  /**
   * Timestamps are printed as Instants (ISO-8601 in UTC) rather than raw milliseconds.
   */
  @NotNull
  private static String getDiffErrorMessage(GanttId id, long fromMilli, long toMilli) {
    Instant from = Instant.ofEpochMilli(fromMilli);
    Instant to = Instant.ofEpochMilli(toMilli);
    return String.format("Failed to calculate diff on [%s : %s] for item %s. Falling back to default calendar",
                         from, to, id);
  }

  /**
   * Each blocked edge is resolved to graph nodes by row id and kept only when both ends are
   * available and scheduled. A missing node makes requireNonNull throw. The exception is logged
   * with the blocked edges and all graph nodes, then rethrown.
   */
  private static Set<BarDependency> buildBlockedDependencies(GanttGraph graph, ScheduledGraph scheduledGraph) {
    try {
      return graph.getBlocked().stream()
          .map(edge -> {
            long sourceRowId = edge.getSource().getRowId();
            long targetRowId = edge.getTarget().getRowId();
            Node source = requireNonNull(graph.get(sourceRowId), "source: " + sourceRowId);
            Node target = requireNonNull(graph.get(targetRowId), "target: " + targetRowId);
            if (isAvailable(source, scheduledGraph) && isAvailable(target, scheduledGraph)) {
              return BarDependency.of(edge, getDependencyError(source, target));
            } else {
              return null;
            }
          })
          .filter(Objects::nonNull)
          .collect(Collectors.toSet());
    } catch (NullPointerException e) {
      logger.warn(
          "Blocked dependency was not found in graph.\n" +
          e.getMessage() + "\n" +
          "Blocked: " + graph.getBlocked() + "\n" +
          "Graph nodes: " + graph.getNodes(), e);
      throw e;
    }
  }

  /**
   * Only the direct group is compared. For example, a task whose group is row 7 gets
   * MEMBER_TO_GROUP when it depends on row 7, while a dependency on a group two levels up stays
   * GENERIC.
   */
  private static BarDependency.DependencyError getDependencyError(@NotNull Node source, @NotNull Node target) {
    if (source.getGroup() != null && source.getGroup().getRowId() == target.getRowId()) {
      return MEMBER_TO_GROUP;
    } else if (target.getGroup() != null && target.getGroup().getRowId() == source.getRowId()) {
      return GROUP_TO_MEMBER;
    } else {
      return GENERIC;
    }
  }

  /**
   * Every available, scheduled node acts as the target of its backward links of the four
   * dependency types, and links whose other node is not available are skipped. Blocked
   * dependencies are added last, and the result is an immutable set.
   */
  @NotNull
  private static Set<BarDependency> buildDependencies(@NotNull GanttGraph graph, @NotNull ScheduledGraph scheduledGraph) {
    Builder<BarDependency> b = ImmutableSet.builder();
    Predicate<NodeDependency> isAvailable = nodeDependency -> isAvailable(nodeDependency.getNode(), scheduledGraph);
    for (Node target : graph.getNodes()) {
      if (isAvailable(target, scheduledGraph)) {
        Stream<BarDependency> f2s = target.getFinishToStart(BACKWARD).stream().filter(isAvailable)
            .map(createDependency(target, BarDependency.Type.FINISH_TO_START));
        Stream<BarDependency> f2f = target.getFinishToFinish(BACKWARD).stream().filter(isAvailable)
            .map(createDependency(target, BarDependency.Type.FINISH_TO_FINISH));
        Stream<BarDependency> s2s = target.getStartToStart(BACKWARD).stream().filter(isAvailable)
            .map(createDependency(target, BarDependency.Type.START_TO_START));
        Stream<BarDependency> s2f = target.getStartToFinish(BACKWARD).stream().filter(isAvailable)
            .map(createDependency(target, BarDependency.Type.START_TO_FINISH));
        b.addAll(Stream.of(f2s, f2f, s2s, s2f).flatMap(Function.identity()).collect(Collectors.toList()));
      }
    }
    b.addAll(buildBlockedDependencies(graph, scheduledGraph));
    return b.build();
  }

  /**
   * The arrow runs from the predecessor's row to the target's row, carrying the link types and
   * lag; its error is left null.
   */
  @NotNull
  private static Function<NodeDependency, BarDependency> createDependency(final Node target, final BarDependency.Type type) {
    return data -> new BarDependency(type, data.getNode().getRowId(), target.getRowId(),
        data.getLinkTypeIds(), null, data.getLagTime(), data.isDefaultLagTime());
  }

  /**
   * Being available is not enough: the node must also be scheduled, so backlog tasks never get
   * dependency arrows.
   */
  private static boolean isAvailable(@NotNull Node node, ScheduledGraph graph) {
    return node.isAvailable() && graph.getScheduledNodes().contains(node);
  }

}

/*
 * Builds a Gantt chart from structure rows in stages. It makes a basic graph, either fully or as
 * an update of the previous one, reads per-row attributes and turns both into a scheduling graph.
 * It schedules that graph forward along the requested axis and then in reverse from the forward
 * finish, and derives bars with slack, dependencies and resource allocation. An interruption
 * watcher is pinged every second and checked between stages so a long build can stop early; it is
 * always stopped in finally. A stopwatch times each stage, and scheduling errors get the build
 * inputs attached as diagnostics before being rethrown.
 */
package com.almworks.structure.gantt;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.perfstats.StopWatch;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.attributes.GanttAttributes;
import com.almworks.structure.gantt.attributes.GanttCachedAttributeProvider;
import com.almworks.structure.gantt.calendar.ByPassingScheduler;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.DurationMeasurer;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider;
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler;
import com.almworks.structure.gantt.calendar.index.ScheduleException;
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider;
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.estimate.storypoint.StoryPointValueRangeFactory;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.graph.GanttGraph;
import com.almworks.structure.gantt.graph.GraphBuilder;
import com.almworks.structure.gantt.graph.Milestone;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.graph.NodeDependency;
import com.almworks.structure.gantt.graph.Task;
import com.almworks.structure.gantt.graph.basic.BasicGraph;
import com.almworks.structure.gantt.graph.basic.BasicGraphBuilder;
import com.almworks.structure.gantt.graph.basic.BasicGraphUpdate;
import com.almworks.structure.gantt.graph.diagnostics.GanttSchedulingError;
import com.almworks.structure.gantt.perfstats.GanttTimingDetails;
import com.almworks.structure.gantt.resources.ResourceAllocationBuilder;
import com.almworks.structure.gantt.resources.ResourceSettingsProvider;
import com.almworks.structure.gantt.scheduling.ConflictType;
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler;
import com.almworks.structure.gantt.scheduling.GraphScheduler;
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactory;
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactoryImpl;
import com.almworks.structure.gantt.scheduling.SchedulingConflict;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.almworks.structure.gantt.services.ResolutionProvider;
import com.almworks.structure.gantt.services.SlackCalculator;
import com.almworks.structure.gantt.settings.GanttDarkFeatures;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.atlassian.fugue.Either;
import com.google.common.collect.ImmutableSet;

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
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless between calls: each build gets all its inputs as arguments, and the fields only hold
 * collaborators shared by every build.
 */
public class GanttBuilder extends LifecycleAwareComponent {

  private static final Logger logger = LoggerFactory.getLogger(GanttBuilder.class);
  /**
   * Used only for the start-after-finish warning in createGanttBar, under the key "gantt-builder".
   */
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  private final ResourceAllocationBuilder myAllocationBuilder;
  private final StoryPointValueRangeFactory myStoryPointValueRangeFactory;
  private final GanttDarkFeatures myGanttDarkFeatures;
  /**
   * Registers each build's interruption watcher for periodic pings and unregisters it when the
   * build ends.
   */
  private final Pinger myPinger;

  public GanttBuilder(ResourceAllocationBuilder allocationBuilder,
                      GanttDarkFeatures ganttDarkFeatures,
                      Pinger pinger) {
    myAllocationBuilder = allocationBuilder;
    myGanttDarkFeatures = ganttDarkFeatures;
    myPinger = pinger;
    // One factory is created per builder and handed to every scheduler factory this builder
    // creates.
    myStoryPointValueRangeFactory = new StoryPointValueRangeFactory();
  }

  /**
   * Precondition: when rowsInfo is not a full set, lastBasicGantt must be non-null because the
   * basic graph is updated from it. A graph with no nodes short-circuits into an empty chart
   * before any scheduling happens.
   */
  @NotNull
  public <Permissions> GanttChart<Permissions> build(@NotNull RowsInfo rowsInfo, @Nullable BasicGraph lastBasicGantt,
    @NotNull GanttCachedAttributeProvider cachedAttributeProvider,
    @NotNull Map<GanttId, Map<ItemIdentity, Integer>> assignments,
    @NotNull GanttAssembly assembly,
    @NotNull TimelineIndexProvider timelineIndexProvider, @NotNull AvailabilityIndexProvider availabilityIndexProvider,
    @NotNull ZoneProvider zoneProvider,
    @NotNull ResourceSettingsProvider resourceCalendarProvider,
    @NotNull GanttServiceProvider<Permissions> serviceProvider, @NotNull SchedulingConstraint constraint,
    @NotNull WorkCalendar calendar,
    @NotNull Map<Long, Set<ConflictType>> ignoredConflicts)
  {
    check();
    StopWatch stopWatch = new StopWatch();

    // Declared outside try so the catch can attach it; it stays null if the failure happens before
    // attributes are read.
    Map<Long, GanttAttributes> timingDetailsAttributes = null;
    // Likewise kept for diagnostics and null when building the basic graph itself failed.
    BasicGraphUpdate graphUpdate = null;
    InterruptionWatcher interruptionWatcher = new InterruptionWatcher(myGanttDarkFeatures, this::check);
    // Must be paired with stopPinging in finally, or the pinger would keep a reference to a
    // finished build.
    myPinger.ping(interruptionWatcher, PING_PERIOD);
    try {
      graphUpdate = basicGraphUpdate(rowsInfo, lastBasicGantt, assembly, serviceProvider);
      interruptionWatcher.checkInterrupted();
      // Each watch() result is stored as the time of the stage that just ended, so the order of
      // watch calls decides which stage each delta belongs to.
      long basicGraphDelta = stopWatch.watch();

      Map<Long, GanttAttributes> attributes = cachedAttributeProvider.getAttributes(rowsInfo);
      timingDetailsAttributes = attributes;
      interruptionWatcher.checkInterrupted();
      long attributesDelta = stopWatch.watch();

      // Scheduler over the fallback timeline index in the default zone. It re-measures durations
      // when a node's own calendar throws, and the forward pass uses it as its fallback.
      IndexedWorkCalendarScheduler fallbackScheduler = new IndexedWorkCalendarScheduler(timelineIndexProvider.getFallback(),
          serviceProvider.getPrecisionManager(),
          zoneProvider.getDefaultZone(),
          false);

      // Measures durations in the gantt's own calendar and default zone; only the graph builder
      // receives it.
      CalendarScheduler viewDurationMeasurer = CalendarScheduler.createZonedCalendarScheduler(
          zoneProvider.getDefaultZone(),
          serviceProvider.getPrecisionManager(),
          calendar,
          timelineIndexProvider);

      // For stress testing only
      long testStallingDelay = StructureUtil.lv(System.getProperty("structure.gantt.settings.test.stallingDelay"), 0L);
      // Absent or non-positive property values give 0 and skip the sleep; an interrupt during the
      // sleep is ignored.
      if (testStallingDelay > 0) {
        try {
          Thread.sleep(testStallingDelay);
        } catch (InterruptedException ignored) {}
      }

      GraphBuilder graphBuilder = new GraphBuilder(timelineIndexProvider, assembly, attributes, serviceProvider,
          resourceCalendarProvider, fallbackScheduler, viewDurationMeasurer);
      GanttGraph ganttGraph = graphBuilder.build(graphUpdate, assignments, interruptionWatcher);
      long ganttGraphDelta = stopWatch.watch();

      // Empty case: no bars, dependencies or allocation, and scheduling timings of 0. The range is
      // a zero-length span at the current instant. Hidden bars are still reported.
      if (ganttGraph.getNodes().size() == 0) {
        GanttTimingDetails timings = new GanttTimingDetails(
            basicGraphDelta,
            attributesDelta,
            ganttGraphDelta,
            0,
            0,
            0
        );
        long now = Instant.now().toEpochMilli();
        return new GanttChart<>(
            Collections.emptyList(),
            getHiddenBars(assembly),
            Collections.emptySet(),
            Collections.emptyMap(),
            new TimestampRange(now, now),
            serviceProvider,
            calendar,
            graphUpdate.getGraph(),
            attributes,
            timings
        );
      }

      // Per-node duration measurer: the node's resource assignments (empty map if none) choose
      // both the zone and the work calendar. Example: a task assigned to a resource in another
      // zone is measured in that zone's working hours.
      Function<Node, CalendarScheduler> workCalendarSchedulerSupplier = node -> {
        Map<ItemIdentity, Integer> nodeAssignments = assignments.getOrDefault(node.getIdentity(), Collections.emptyMap());
        ZoneId resourceTimezone = zoneProvider.getZone(nodeAssignments);
        WorkCalendar nodeCalendar = resourceCalendarProvider.getCalendar(nodeAssignments);
        return CalendarScheduler.createZonedCalendarScheduler(resourceTimezone, serviceProvider.getPrecisionManager(), nodeCalendar, timelineIndexProvider);
      };

      // The forward pass falls back to the fallback scheduler. The reverse pass and the slack
      // calculation use the paleozoic enabler instead.
      FallbackSchedulerEnabler fallbackEnabler = new FallbackSchedulerEnabler(fallbackScheduler);
      FallbackSchedulerEnabler paleozoicFallbackEnabler = FallbackSchedulerEnabler.paleozoic();

      // Rows without attributes count as unresolved.
      ResolutionProvider resolutionProvider =
          rowId -> Optional.ofNullable(attributes.get(rowId))
              .map(GanttAttributes :: isResolved)
              .orElse(false);

      // Schedule graph

      TimeAxis axis = constraint.getAxis();
      GraphScheduler straightScheduler;
      GraphScheduler reverseScheduler;
      ScheduledGraph straightSchedule;
      ScheduledGraph reverseSchedule;
      Function<Long, Long> levelingDelayProvider;

      DurationMeasurer byPassingScheduler = new ByPassingScheduler(zoneProvider.getSystemZone());
      interruptionWatcher.checkInterrupted();
      GraphSchedulerFactory schedulerFactory =
          new GraphSchedulerFactoryImpl(
              byPassingScheduler,
              ignoredConflicts,
              resolutionProvider,
              serviceProvider,
              myStoryPointValueRangeFactory,
              interruptionWatcher);

      // forth direction
      straightScheduler = schedulerFactory.createScheduler(ganttGraph, fallbackEnabler, constraint);

      // Relies on attributes holding an entry for every row the scheduler or bar builder asks
      // about.
      levelingDelayProvider = rowId -> attributes.get(rowId).getLevelingDelay();
      straightSchedule = straightScheduler.schedule(levelingDelayProvider);

      // backward
      TimestampRange range = straightSchedule.getRange();
      // The reverse pass runs on the opposite axis and is anchored at the forward range's finish.
      // Example: if the forward schedule ends at T, backward scheduling starts at T, and the gap
      // between each node's forward and backward positions feeds the slack calculation.
      SchedulingConstraint reversedConstraint = new SchedulingConstraint(axis.reverse(), Either.right(range.getFinish()));
      interruptionWatcher.checkInterrupted();
      reverseScheduler = schedulerFactory.createScheduler(ganttGraph, paleozoicFallbackEnabler, reversedConstraint);
      // Unlike the forward pass, no leveling delays are supplied here.
      reverseSchedule =  reverseScheduler.schedule();

      // Get list of gantt bars
      long schedulingDelta = stopWatch.watch();

      interruptionWatcher.checkInterrupted();
      Map<Long, GanttBar> bars =
          getGanttBars(ganttGraph, axis, straightSchedule, reverseSchedule, assignments,
              fallbackScheduler, workCalendarSchedulerSupplier, levelingDelayProvider, paleozoicFallbackEnabler, resolutionProvider,
              serviceProvider.getConfig());
      List<HiddenBar> hiddenBars = getHiddenBars(assembly);
      long slackAndProgressDelta = stopWatch.watch();
      interruptionWatcher.checkInterrupted();
      // The watch after this call is discarded, so time spent on dependencies is not reported in
      // the timings.
      Set<BarDependency> dependencies = buildDependencies(ganttGraph);
      stopWatch.watch();

      interruptionWatcher.checkInterrupted();
      // Allocation follows the forward schedule. The estimate and fixed-duration lookups read bars
      // by row id, so they only work for rows that received a bar, which means available nodes.
      Map<ItemIdentity, List<WeighedTimestampRange>> allocation =
          myAllocationBuilder.getAllocation(
              straightSchedule,
              assignments,
              zoneProvider,
              resourceCalendarProvider,
              availabilityIndexProvider,
              serviceProvider.getMaxCapacityResolver(),
              rowId -> java.time.Duration.ofMillis(bars.get(rowId).getEstimate()),
              rowId -> bars.get(rowId).isFixedDuration());
      interruptionWatcher.checkInterrupted();
      long resourceAllocationDelta = stopWatch.watch();
      GanttTimingDetails timings = new GanttTimingDetails(
          basicGraphDelta,
          attributesDelta,
          ganttGraphDelta,
          schedulingDelta,
          slackAndProgressDelta,
          resourceAllocationDelta
      );
      return new GanttChart<>(bars.values(), hiddenBars, dependencies, allocation, range, serviceProvider,
          calendar, graphUpdate.getGraph(), attributes, timings);
    } catch (GanttSchedulingError e) {
      e.diagnostics().lastBasicGraph = lastBasicGantt;
      e.diagnostics().basicGraphUpdate = graphUpdate;
      e.diagnostics().rowsInfo = rowsInfo;
      e.diagnostics().configBean = serviceProvider.getConfig().getBean();
      e.diagnostics().attributes = timingDetailsAttributes;
      throw e;
    } finally {
      // Runs on success, on error and on early return for an empty graph.
      interruptionWatcher.stop();
      myPinger.stopPinging(interruptionWatcher);
    }
  }

  /**
   * Computes slack from both schedules, then builds one bar per available node keyed by row id.
   * Two nodes with the same row id would make toMap throw IllegalStateException.
   */
  private static Map<Long, GanttBar> getGanttBars(GanttGraph ganttGraph, TimeAxis axis, ScheduledGraph straightSchedule,
                                                  ScheduledGraph reverseSchedule, Map<GanttId, Map<ItemIdentity, Integer>> assignments,
                                                  DurationMeasurer fallbackMeasurer,
                                                  Function<Node, CalendarScheduler> durationMeasurerSupplier,
                                                  Function<Long, Long> levelingDelayProvider,
                                                  FallbackSchedulerEnabler fallbackEnabler,
                                                  ResolutionProvider resolutionProvider,
                                                  Config<?> config)
  {
    Map<Node, SlackCalculator.SlackInfo> slacks =
        new SlackCalculator(ganttGraph, axis, straightSchedule, reverseSchedule, fallbackEnabler, resolutionProvider).calculate();
    return ganttGraph.getNodes().stream()
        .filter(Node :: isAvailable)
        .map(n -> createGanttBar(n, straightSchedule, slacks, assignments,
                durationMeasurerSupplier.apply(n),
                levelingDelayProvider, fallbackMeasurer, config))
        .collect(Collectors.toMap(GanttBar :: getRowId, Function.identity()));
  }

  /**
   * Flattens hidden rows by reason. A row listed under several reasons is reported once, with the
   * first reason in the EnumMap's enum declaration order, because a row is added only when include
   * reports it as new.
   */
  private static List<HiddenBar> getHiddenBars(GanttAssembly assembly) {
    EnumMap<HidingReason, Collection<Long>> hiddenBars = assembly.getHiddenBars();
    List<HiddenBar> result = new ArrayList<>();
    WritableLongSet seenRows = new LongOpenHashSet(
      hiddenBars.values().stream().reduce(0, (acc, collection) -> acc + collection.size(), Integer::sum));
    hiddenBars.forEach((type, hidden) ->
                         hidden.forEach(rowId -> {
                           if (seenRows.include(rowId))
                             result.add(new HiddenBar(rowId, type));
                         }));
    return result;
  }

  /**
   * A full row set rebuilds the basic graph; otherwise the previous graph is updated with the
   * changed rows.
   */
  private static BasicGraphUpdate basicGraphUpdate(@NotNull RowsInfo rowsInfo, @Nullable BasicGraph lastBasicGantt,
    @NotNull GanttAssembly assembly, @NotNull GanttServiceProvider<?> serviceProvider)
  {
    BasicGraphBuilder basicBuilder = new BasicGraphBuilder(assembly, serviceProvider.getLinkProvider(),
      rowsInfo);
    BasicGraphUpdate graphUpdate;
    if (rowsInfo.isFull())
      graphUpdate = basicBuilder.build();
    else {
      // An incremental update has nothing to apply to without a previous graph.
      assert lastBasicGantt != null;
      graphUpdate = basicBuilder.update(lastBasicGantt);
    }
    return graphUpdate;
  }

  /**
   * Assembles one bar from the forward schedule, the slack info and the node's own data. Task-only
   * fields are null, 0 or false for groups and milestones.
   */
  @NotNull
  private static GanttBar createGanttBar(
    @NotNull Node node,
    @NotNull ScheduledGraph scheduledGraph,
    @NotNull Map<Node, SlackCalculator.SlackInfo> slacks,
    Map<GanttId, Map<ItemIdentity, Integer>> assignments,
    DurationMeasurer durationMeasurer,
    Function<Long, Long> levelingDelayProvider,
    DurationMeasurer fallbackMeasurer,
    Config<?> config)
  {
    long rowId = node.getRowId();
    GanttSchedule schedule = scheduledGraph.getSchedule(node);
    // Every node passed here must have been scheduled by the forward pass.
    assert schedule != null : node;

    // Always read on the straight axis, whichever axis the chart was scheduled on.
    long start = schedule.getStart(TimeAxis.STRAIGHT);
    long finish = schedule.getFinish(TimeAxis.STRAIGHT);

    BarType type = node.getBarType();
    // Only task nodes are cast to Task; any other bar type leaves task null.
    Task task = type == BarType.TASK ? (Task) node : null;

    // Duration uses the resource-based calendar. Work is the task's estimate, or for non-tasks the
    // span measured with the node's own calendar scheduler; both fall back to the default calendar
    // on errors.
    long duration = getDiffWithFallback(schedule, durationMeasurer, fallbackMeasurer, node.getIdentity());
    Long fixedDuration = Optional.ofNullable(task).map(Task :: getFixedDuration).map(Duration :: toMillis).orElse(null);
    long work = task != null ? task.getEstimate().toMillis() : getDiffWithFallback(schedule, node.getCalendarScheduler(), fallbackMeasurer, node.getIdentity());
    long sprintId = task != null ? StructureUtil.nnl(task.getSprintId()) : 0;
    long rapidViewId = task != null ? StructureUtil.nnl(task.getRapidViewId()) : 0;

    SlackCalculator.SlackInfo slackInfo = slacks.get(node);
    long freeSlack = slackInfo.getFreeSlack();
    long totalSlack = slackInfo.getTotalSlack();
    long dependentSlacks = slackInfo.getSlackByFinishDependencies();

    boolean sprintUsed = task != null && task.isSprintUsed();

    boolean defaultEstimateUsed = task != null && task.isDefaultEstimateUsed();

    // When a sprint is used, the manual start, manual finish and resolution-only flags are
    // reported false and the leveling delay is null, even if the task carries those values.
    boolean manualStart = !sprintUsed && (task != null && task.getManualStart() != null);
    boolean manualFinish = !sprintUsed && (task != null && task.getManualFinish() != null);
    // A milestone node counts as a milestone only when it carries a milestone value.
    boolean milestone = type == BarType.MILESTONE && ((Milestone) node).getMilestone() != null;
    boolean resolutionOnly = !sprintUsed && (task != null && task.getResolutionDate() != null);

    Double maxCapacity = task != null ? task.getMaxCapacity() : null;
    Double storyPoints = task != null ? task.getStoryPoints() : null;
    Integer levelingPriority = task != null ? task.getLevelingPriority() : null;

    Long levelingDelay = task != null && !sprintUsed ? levelingDelayProvider.apply(rowId) : null;

    // An empty conflict set is replaced by the shared empty set rather than keeping the graph's
    // own instance.
    Set<SchedulingConflict> conflicts = scheduledGraph.getSchedulingConflicts(node).isEmpty()
        ? Collections.emptySet()
        : scheduledGraph.getSchedulingConflicts(node);

    // Row ids of every group containing this node, not just the direct parent.
    WritableLongSet groupRows = new LongOpenHashSet();
    node.getAllGroups().forEach(group -> groupRows.add(group.getRowId()));

    Double progress = node.getProgress();
    Object security = node.getSecurity();
    int sliceIndex = config.getSliceIndex(rowId);
    boolean resolved = node.isResolved();

    boolean subtask = node.isSubtask();
    
    // Groups always get an empty map; other nodes get null when assignments has no entry for them.
    Map<ItemIdentity, Integer> assignment =
        type == BarType.GROUP
            ? Collections.emptyMap()
            : assignments.get(node.getIdentity());

    // Example: start 100 and finish 90 logs a warning with both values and yields a zero-length
    // bar at 100.
    if (start > finish) {
      // Checking the level first avoids formatting the message when warnings are off.
      if(logger.isWarnEnabled()) {
        String message = String.format(
            "Start is scheduled after finish: (rowId: %d, id: \"%s\", type: %s, start: %d, finish: %d, work: %d)",
            node.getRowId(),
            node.getIdentity().serialize(),
          node.getBarType().name(),
            start,
            finish,
            work
        );
        considerateLogger.warn("gantt-builder", message);
      }
      // Clamp finish so the bar is never inverted
      finish = start;
    }

    return new GanttBar(
        type,
        rowId,
        start,
        finish,

        manualStart,
        manualFinish,
        milestone,
        resolutionOnly,
        work,
        duration,
        fixedDuration,

        progress,

        freeSlack,
        totalSlack,
        dependentSlacks,

        maxCapacity,
        levelingPriority,
        levelingDelay,
        conflicts,

        storyPoints,
        groupRows,
        assignment,
        security,

        node.hasResourceError(),
        node.isAutoScheduled(),
        defaultEstimateUsed,
        sliceIndex,
        sprintUsed,
        sprintId,
        rapidViewId,
        resolved,
        subtask);
  }

  /**
   * Measures straight-axis start to finish with the given measurer. On ScheduleException it logs
   * and re-measures with the fallback; an exception from the fallback propagates.
   */
  private static long getDiffWithFallback(GanttSchedule schedule, DurationMeasurer durationMeasurer,
      DurationMeasurer fallbackMeasurer, GanttId id)
  {
    try {
      return durationMeasurer.diff(schedule.getStart(TimeAxis.STRAIGHT), schedule.getFinish(TimeAxis.STRAIGHT)).toMillis();
    } catch (ScheduleException e) {
      logger.warn("Bad calendar detected on diff for item " + id +
        ". Falling back to default one");
      return fallbackMeasurer.diff(schedule.getStart(TimeAxis.STRAIGHT), schedule.getFinish(TimeAxis.STRAIGHT)).toMillis();
    }
  }

  /**
   * Turns each blocked edge into a dependency and classifies its error by the group relation
   * between the two ends. Both ends must resolve by row id; a missing node raises
   * NullPointerException naming it, which is logged with the blocked edges and all nodes, then
   * rethrown.
   */
  private static Set<BarDependency> buildBlockedDependencies(GanttGraph graph) {
    try {
      return graph.getBlocked().stream()
          .map(edge -> {
            long sourceRowId = edge.getSource().getRowId();
            long targetRowId = edge.getTarget().getRowId();
            Node source = Objects.requireNonNull(graph.get(sourceRowId), "source: " + sourceRowId);
            Node target = Objects.requireNonNull(graph.get(targetRowId), "target: " + targetRowId);
            return BarDependency.of(edge, getDependencyError(source, target));
          })
          .filter(Objects::nonNull)
          .collect(Collectors.toSet());
    } catch (NullPointerException e) {
      logger.warn("Blocked dependency was not found in graph.\n" +
                      e.getMessage() + "\n" +
                      "Blocked: " + graph.getBlocked() + "\n" +
                      "Graph nodes: " + graph.getNodes(),
                  e);
      throw e;
    }
  }

  /**
   * Example: a member linked to its own group gives MEMBER_TO_GROUP, a group linked to its own
   * direct member gives GROUP_TO_MEMBER, and anything else, including nested group relations,
   * gives GENERIC.
   */
  private static BarDependency.DependencyError getDependencyError(@NotNull Node source, @NotNull Node target) {
    if (source.getGroup() != null && source.getGroup().getRowId() == target.getRowId()) {
      return BarDependency.DependencyError.MEMBER_TO_GROUP;
    } else if (target.getGroup() != null && target.getGroup().getRowId() == source.getRowId()) {
      return BarDependency.DependencyError.GROUP_TO_MEMBER;
    } else {
      return BarDependency.DependencyError.GENERIC;
    }
  }

  /**
   * Each available node collects its incoming (backward) links of all four kinds, keeping only
   * those whose predecessor is also available, as predecessor-to-node dependencies. Blocked edges
   * are added afterwards, and the immutable set keeps one copy of equal entries.
   */
  @NotNull
  private static Set<BarDependency> buildDependencies(@NotNull GanttGraph graph) {
    ImmutableSet.Builder<BarDependency> b = ImmutableSet.builder();
    Predicate<NodeDependency> isAvailable = GanttBuilder :: isAvailable;
    for (Node target : graph.getNodes()) {
      if (target.isAvailable()) {
        Stream<BarDependency> f2s = target.getFinishToStart(Direction.BACKWARD).stream()
            .filter(isAvailable)
            .map(createDependency(target, BarDependency.Type.FINISH_TO_START));

        Stream<BarDependency> f2f = target.getFinishToFinish(Direction.BACKWARD).stream()
            .filter(isAvailable)
            .map(createDependency(target, BarDependency.Type.FINISH_TO_FINISH));

        Stream<BarDependency> s2s = target.getStartToStart(Direction.BACKWARD).stream()
            .filter(isAvailable)
            .map(createDependency(target, BarDependency.Type.START_TO_START));

        Stream<BarDependency> s2f = target.getStartToFinish(Direction.BACKWARD).stream()
            .filter(isAvailable)
            .map(createDependency(target, BarDependency.Type.START_TO_FINISH));

        b.addAll(Stream.of(f2s, f2f, s2s, s2f).flatMap(Function.identity()).collect(Collectors.toList()));
      }
    }
    b.addAll(buildBlockedDependencies(graph));
    return b.build();
  }

  /**
   * The dependency's own node is the source and the given target the destination; the error slot
   * is null for regular links.
   */
  @NotNull
  private static Function<NodeDependency, BarDependency> createDependency(Node target, BarDependency.Type type) {
    return data ->
        new BarDependency(
            type,
            data.getNode().getRowId(),
            target.getRowId(),
            data.getLinkTypeIds(),
            null,
            data.getLagTime(),
            data.isDefaultLagTime());
  }

  private static boolean isAvailable(@NotNull NodeDependency dependency) {
    return dependency.getNode().isAvailable();
  }

  /**
   * 1000 ms between pings of the interruption watcher during a build.
   */
  private static final long PING_PERIOD = TimeUnit.SECONDS.toMillis(1L);
}

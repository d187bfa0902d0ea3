/*
 * Builds a Gantt chart from structure rows by deriving a basic graph, loading per-row attributes,
 * turning them into a scheduling graph, scheduling it twice and converting the result into bars,
 * dependencies and resource allocation. The first schedule runs along the constraint's axis and
 * fixes the chart range. The second runs on the reversed axis, anchored at that range's finish,
 * and both feed the slack calculation. Stopwatch readings between stages go into the timing
 * details returned with the chart, and an empty graph short-circuits to an empty chart.
 */
package com.almworks.structure.gantt;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.commons.perfstats.StopWatch;
import com.almworks.structure.gantt.assembly.GanttAssembly;
import com.almworks.structure.gantt.attributes.GanttAttributes;
import com.almworks.structure.gantt.attributes.GanttCachedAttributeProvider;
import com.almworks.structure.gantt.calendar.ByPassingScheduler;
import com.almworks.structure.gantt.calendar.DurationMeasurer;
import com.almworks.structure.gantt.calendar.ResourceCalendarProvider;
import com.almworks.structure.gantt.calendar.WorkCalendar;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider;
import com.almworks.structure.gantt.calendar.index.CalendarTimelineIndex;
import com.almworks.structure.gantt.calendar.index.IndexedWorkCalendarScheduler;
import com.almworks.structure.gantt.calendar.index.ScheduleException;
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider;
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange;
import com.almworks.structure.gantt.config.GanttConfig;
import com.almworks.structure.gantt.config.ZoneProvider;
import com.almworks.structure.gantt.graph.GanttGraph;
import com.almworks.structure.gantt.graph.GraphBuilder;
import com.almworks.structure.gantt.graph.GraphDirection;
import com.almworks.structure.gantt.graph.Milestone;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.graph.Task;
import com.almworks.structure.gantt.graph.basic.BasicGraph;
import com.almworks.structure.gantt.graph.basic.BasicGraphBuilder;
import com.almworks.structure.gantt.graph.basic.BasicGraphUpdate;
import com.almworks.structure.gantt.perfstats.GanttTimingDetails;
import com.almworks.structure.gantt.resources.ConstResourceAvailability;
import com.almworks.structure.gantt.resources.ResourceAllocationBuilder;
import com.almworks.structure.gantt.scheduling.ConflictType;
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler;
import com.almworks.structure.gantt.scheduling.GraphScheduler;
import com.almworks.structure.gantt.scheduling.PaleozoicAwareWrapper;
import com.almworks.structure.gantt.scheduling.SchedulingConflict;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.almworks.structure.gantt.services.ProgressResolver;
import com.almworks.structure.gantt.services.ResolutionProvider;
import com.almworks.structure.gantt.services.SlackCalculator;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.atlassian.fugue.Either;
import com.google.common.collect.ImmutableSet;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the allocation builder; every scheduler, index and graph used by a build is created
 * inside that call.
 */
public class GanttBuilderImpl implements GanttBuilder {
  private static final Logger logger = LoggerFactory.getLogger(GanttBuilderImpl.class);

  /**
   * Used only in the final stage of build, after bars and dependencies exist, to spread the
   * straight schedule over assigned resources.
   */
  private final ResourceAllocationBuilder myAllocationBuilder;

  public GanttBuilderImpl(ResourceAllocationBuilder allocationBuilder) {
    myAllocationBuilder = allocationBuilder;
  }

  @Override
  @NotNull
  public GanttChart build(@NotNull RowsInfo rowsInfo, @Nullable BasicGraph lastBasicGantt,
    @NotNull GanttCachedAttributeProvider cachedAttributeProvider, @NotNull Map<GanttId, Map<ItemIdentity, Integer>> assignments,
    @NotNull GanttAssembly assembly, @NotNull TimelineIndexProvider timelineIndexProvider, @NotNull AvailabilityIndexProvider availabilityIndexProvider,
    @NotNull ZoneProvider zoneProvider, @NotNull ResourceCalendarProvider resourceCalendarProvider, @NotNull GanttConfig config,
    @NotNull SchedulingConstraint constraint, @NotNull WorkCalendar calendar,
    @NotNull Map<Long, Set<ConflictType>> ignoredConflicts) {
    // Each stage's cost is taken from the next watch() call, so the calls must stay between the
    // stages they measure.
    final StopWatch stopWatch = new StopWatch();
    BasicGraphUpdate graphUpdate = basicGraphUpdate(rowsInfo, lastBasicGantt, assembly, config);

    final long basicGraphDelta = stopWatch.watch();

    Map<Long, GanttAttributes> attributes = cachedAttributeProvider.getAttributes(rowsInfo);

    final long attributesDelta = stopWatch.watch();

    // One fallback scheduler on the provider's fallback index in the default zone is shared by
    // three users: graph building, the straight pass's fallback enabler, and the work and duration
    // measuring for nodes whose own calendar throws ScheduleException.
    final IndexedWorkCalendarScheduler fallbackScheduler = new IndexedWorkCalendarScheduler(timelineIndexProvider.getFallback(),
      config.getPrecisionManager(), zoneProvider.getDefaultZone(), false);

    // Measures displayed durations against the chart's work calendar at a constant availability of
    // 100 in the default zone, independent of any node's own calendar.
    DurationMeasurer viewDurationMeasurer = createViewDurationMeasurer(zoneProvider, config, calendar, timelineIndexProvider);

    GraphBuilder graphBuilder = new GraphBuilder(timelineIndexProvider, assembly, attributes, config, zoneProvider, fallbackScheduler, viewDurationMeasurer);
    GanttGraph ganttGraph = graphBuilder.build(graphUpdate, assignments);

    final long ganttGraphDelta = stopWatch.watch();

    // With no nodes, the scheduling, slack and allocation timings are reported as zero and the
    // range collapses to the current instant, for example [now, now].
    if (ganttGraph.getNodes().size() == 0) {
      GanttTimingDetails timings = new GanttTimingDetails(basicGraphDelta, attributesDelta, ganttGraphDelta, 0, 0, 0);
      final long now = Instant.now().toEpochMilli();
      return new GanttChart(Collections.emptyList(), Collections.emptySet(), Collections.emptyMap(),
        new TimestampRange(now, now), config.getBean(), calendar, graphUpdate.getGraph(), attributes,
        timings);
    }

    final FallbackSchedulerEnabler fallbackEnabler = new FallbackSchedulerEnabler(fallbackScheduler);
    final FallbackSchedulerEnabler paleozoicFallbackEnabler = FallbackSchedulerEnabler.paleozoic();
    // A row without attributes counts as unresolved rather than failing the lookup.
    final ResolutionProvider resolutionProvider = rowId ->
      Optional.ofNullable(attributes.get(rowId)).map(GanttAttributes::getResolved).orElse(false);

    final TimeAxis axis = constraint.getAxis();
    // Dependencies are honoured unless the config bean explicitly sets this flag to false.
    final boolean useDependencies = config.getBean().getBoolean("useDependencies", true);
    // Both scheduling passes share this scheduler, which uses the JVM default zone rather than the
    // zone provider.
    DurationMeasurer byPassingScheduler = new ByPassingScheduler(ZoneId.systemDefault());

    // The forward pass gets the real fallback scheduler through its enabler, whereas the reversed
    // pass below gets the paleozoic enabler.
    ScheduledGraph straightSchedule = new GraphScheduler(byPassingScheduler, true, useDependencies, ignoredConflicts,
      fallbackEnabler, resolutionProvider)
      .schedule(ganttGraph, constraint);

    // This range becomes the chart's visible range and the anchor of the reversed pass.
    TimestampRange range =  straightSchedule.getRange();

    // The reversed pass starts from the forward finish. For example, if the straight range ends at
    // T, the reversed axis is scheduled back from T, and SlackCalculator compares the two
    // placements per node.
    SchedulingConstraint reversedConstraint =
      new SchedulingConstraint(axis.reverse(), Either.right(range.getFinish()));
    ScheduledGraph earlySchedule = new GraphScheduler(byPassingScheduler, false, useDependencies, ignoredConflicts,
      paleozoicFallbackEnabler, resolutionProvider).schedule(ganttGraph, reversedConstraint);

    // This single delta covers both scheduling passes.
    final long schedulingDelta = stopWatch.watch();

    // Bars get a measurer built per node so that duration is counted in the zone of that node's
    // assigned resources.
    List<GanttBar> bars = getGanttBars(attributes, ganttGraph, axis, straightSchedule, earlySchedule,
      assignments, fallbackScheduler, (n) -> {
        // Nodes without an assignment entry pass an empty map, leaving the zone choice to the
        // provider's handling of no resources.
        final ZoneId resourceTimezone = zoneProvider.getZone(assignments.getOrDefault(n.getIdentity(), Collections.emptyMap()));
        final ConstResourceAvailability availability = new ConstResourceAvailability(100);
        final CalendarTimelineIndex viewIndex =
          timelineIndexProvider.getForCalendarAvailabilityAndZone(calendar, availability, resourceTimezone, Double.MAX_VALUE);
        return new PaleozoicAwareWrapper(
          new IndexedWorkCalendarScheduler(viewIndex, config.getPrecisionManager(), resourceTimezone, false));
      }, paleozoicFallbackEnabler, resolutionProvider);

    // This delta covers slack calculation plus bar creation, including the per-node index lookups.
    final long slackAndProgressDelta = stopWatch.watch();

    final Set<BarDependency> dependencies = buildDependencies(ganttGraph);

    // This reading is not reported, so the next delta measures allocation alone.
    stopWatch.watch();

    // Allocation reads only the straight schedule; the reversed pass is used just for slack.
    final Map<ItemIdentity, List<WeighedTimestampRange>> allocation = myAllocationBuilder.getAllocation(straightSchedule, assignments,
      zoneProvider, resourceCalendarProvider, availabilityIndexProvider, config.getMaxCapacityResolver());

    final long resourceAllocationDelta = stopWatch.watch();

    GanttTimingDetails timings = new GanttTimingDetails(basicGraphDelta, attributesDelta, ganttGraphDelta, schedulingDelta,
      slackAndProgressDelta, resourceAllocationDelta);

    return new GanttChart(bars, dependencies, allocation, range, config.getBean(), calendar, graphUpdate.getGraph(),
      attributes, timings);
  }

  /**
   * Builds the same kind of measurer as the per-node supplier in build, but fixed to the default
   * zone; GraphBuilder receives it.
   */
  @NotNull
  private DurationMeasurer createViewDurationMeasurer(@NotNull ZoneProvider zoneProvider,
    @NotNull GanttConfig config, @NotNull WorkCalendar calendar,
    TimelineIndexProvider timelineIndexProvider)
  {
    final ZoneId defaultZone = zoneProvider.getDefaultZone();
    final ConstResourceAvailability constAvailability = new ConstResourceAvailability(100);
    final CalendarTimelineIndex calendarTimelineIndex = timelineIndexProvider.getForCalendarAvailabilityAndZone(calendar,
      constAvailability,
      defaultZone, Double.MAX_VALUE);
    return new PaleozoicAwareWrapper(new IndexedWorkCalendarScheduler(calendarTimelineIndex, config.getPrecisionManager(), defaultZone, false));
  }

  /**
   * Slack is computed once over the whole graph, including unavailable nodes, but bars are
   * produced only for available nodes. The measurer supplier is invoked once per such node,
   * building a new scheduler each time.
   */
  private List<GanttBar> getGanttBars(Map<Long, GanttAttributes> attributes, GanttGraph ganttGraph,
    TimeAxis axis, ScheduledGraph straightSchedule, ScheduledGraph earlySchedule, Map<GanttId, Map<ItemIdentity, Integer>> assignments,
    DurationMeasurer fallbackMeasurer, Function<Node, DurationMeasurer> durationMeasurerSupplier, FallbackSchedulerEnabler fallbackEnabler,
    ResolutionProvider resolutionProvider)
  {
    final ProgressResolver progressResolver = new ProgressResolver(attributes);
    SlackCalculator slackCalculator = new SlackCalculator(ganttGraph, axis, straightSchedule, earlySchedule,
      fallbackEnabler, resolutionProvider);
    Map<Node, SlackCalculator.SlackInfo> slacks = slackCalculator.calculate();
    return ganttGraph.getNodes()
      .stream()
      .filter(Node::isAvailable)
      .map(n -> createGanttBar(n, straightSchedule, slacks, progressResolver, assignments,
        durationMeasurerSupplier.apply(n), fallbackMeasurer))
      .collect(Collectors.toList());
  }

  /**
   * A full row set rebuilds the basic graph from scratch; otherwise the previous graph is updated
   * with the changed rows.
   */
  private BasicGraphUpdate basicGraphUpdate(@NotNull RowsInfo rowsInfo,
    @Nullable BasicGraph lastBasicGantt, @NotNull GanttAssembly assembly, @NotNull GanttConfig config)
  {
    BasicGraphBuilder basicBuilder = new BasicGraphBuilder(assembly, config.getLinkProvider(), rowsInfo);
    if (rowsInfo.isFull()) {
      return basicBuilder.build();
    }
    return basicBuilder.update(lastBasicGantt);
  }

  /**
   * Positions always come from the straight axis. Work uses the node's own measurer and duration
   * uses the view measurer, so the two differ when the node's calendar or zone differs from the
   * chart calendar in the resource zone.
   */
  @NotNull
  private GanttBar createGanttBar(@NotNull Node node, @NotNull ScheduledGraph scheduledGraph,
    @NotNull Map<Node, SlackCalculator.SlackInfo> slacks, @NotNull ProgressResolver progressResolver,
    Map<GanttId, Map<ItemIdentity, Integer>> assignments, DurationMeasurer viewDurationMeasurer, DurationMeasurer fallbackMeasurer)
  {
    long rowId = node.getRowId();
    GanttSchedule schedule = scheduledGraph.getSchedule(node);
    // Only checked when assertions are enabled; every node is expected to have a schedule.
    assert schedule != null : node;
    long start = schedule.getStart(TimeAxis.STRAIGHT);
    long finish = schedule.getFinish(TimeAxis.STRAIGHT);
    DurationMeasurer durationMeasurer = node.getDurationMeasurer();
    final long work = getDiffWithFallback(schedule, durationMeasurer, fallbackMeasurer, node.getIdentity());
    final long duration = getDiffWithFallback(schedule, viewDurationMeasurer, fallbackMeasurer, node.getIdentity());
    // Every node of the graph is expected to have an entry, since slacks were calculated over all
    // nodes.
    SlackCalculator.SlackInfo slackInfo = slacks.get(node);
    long freeSlack = slackInfo.getFreeSlack();
    long totalSlack = slackInfo.getTotalSlack();
    double progress = progressResolver.resolveProgress(node);
    BarType type = node.getBarType();
    boolean isTask = type == BarType.TASK;
    boolean isMilestone = type == BarType.MILESTONE;
    // Each cast is guarded by the bar-type check, so non-task nodes yield false or null for
    // task-only fields.
    boolean isDefaultEstimate = isTask && ((Task) node).isDefaultEstimateUsed();
    boolean isManualStart = isTask && ((Task) node).getManualStart() != null;
    boolean isManualFinish = isTask && ((Task) node).getManualFinish() != null;
    boolean hasDeadline = isMilestone && ((Milestone)node).getDeadline() != null;
    Double maxCapacity = isTask ? ((Task) node).getMaxCapacity() : null;
    Double storyPoints = isTask ? ((Task) node).getStoryPoints() : null;
    // Nodes without conflicts share the immutable empty set instead of the graph's own set.
    Set<SchedulingConflict> conflicts = scheduledGraph.getSchedulingConflicts(node).isEmpty() ? Collections.emptySet() :
      scheduledGraph.getSchedulingConflicts(node);
    // Collects the row IDs of every group returned by getAllGroups for this node.
    WritableLongSet groupRows = new LongOpenHashSet();
    node.getAllGroups().forEach(n -> groupRows.add(n.getRowId()));
    Object id = node.getSecurity();
    // Groups carry no assignment; other nodes take whatever the assignments map holds for their
    // identity.
    Map<ItemIdentity, Integer> assignment = type == BarType.GROUP ? Collections.emptyMap() : assignments.get(node.getIdentity());
    return new GanttBar(type, rowId, start, finish, isDefaultEstimate, isManualStart, isManualFinish, hasDeadline, work, duration, freeSlack, totalSlack,
      maxCapacity, conflicts, storyPoints, progress, groupRows, assignment, id, node.hasResourceError());
  }

  /**
   * Returns the span between straight start and finish as measured by the given measurer in
   * milliseconds, falling back to the default measurer when that calendar fails. For example, a
   * span over a weekend counts the weekend only if the measurer's calendar treats it as working
   * time.
   */
  private long getDiffWithFallback(GanttSchedule schedule, DurationMeasurer durationMeasurer, DurationMeasurer fallbackMeasurer, GanttId id) {
    try {
      return durationMeasurer.diff(schedule.getStart(TimeAxis.STRAIGHT), schedule.getFinish(TimeAxis.STRAIGHT)).toMillis();
    } catch (ScheduleException e) {
      // Only the item is logged; the exception itself is dropped after the warning.
      logger.warn("Bad calendar detected on diff for item "+id+". Falling back to default one");
      // An exception from the fallback measurer is not caught here and propagates out of build.
      return fallbackMeasurer.diff(schedule.getStart(TimeAxis.STRAIGHT), schedule.getFinish(TimeAxis.STRAIGHT)).toMillis();
    }
  }

  /**
   * Each blocked edge becomes a dependency tagged with an error kind; null results from
   * BarDependency.of are dropped before collecting.
   */
  private static Set<BarDependency> buildBlockedDependencies(GanttGraph graph) {
    return graph.getBlocked().stream()
      .map(e -> BarDependency.of(e,
        getDependencyError(graph.get(e.getSource().getRowId()), graph.get(e.getTarget().getRowId()))))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());
  }

  /**
   * Classifies an edge by direct group membership. For example, source row 5 in group row 3 linked
   * to target row 3 gives MEMBER_TO_GROUP, the reverse link gives GROUP_TO_MEMBER, and any other
   * pair gives GENERIC.
   */
  @SuppressWarnings({"ConstantConditions", "ConstantConditions"})
  private static BarDependency.DependencyError getDependencyError(Node s, Node t) {
    // Both endpoints are expected to be present in the graph because the edge came from it.
    assert s != null;
    assert t != null;
    return s.getGroup() != null && s.getGroup().getRowId() == t.getRowId() ? BarDependency.DependencyError.MEMBER_TO_GROUP :
      t.getGroup() != null && t.getGroup().getRowId() == s.getRowId() ? BarDependency.DependencyError.GROUP_TO_MEMBER : BarDependency.DependencyError.GENERIC;
  }

  /**
   * Each link is read only from its target's backward side, so it is produced once per kind. The
   * immutable set also merges equal dependencies, and blocked edges are added after the regular
   * ones.
   */
  private static Set<BarDependency> buildDependencies(@NotNull GanttGraph graph) {
    ImmutableSet.Builder<BarDependency> b = ImmutableSet.builder();
    for (Node target : graph.getNodes()) {
      Stream<BarDependency> f2s = target.getFinishToStart(GraphDirection.BACKWARD).stream()
        .map(createDependency(target, BarDependency.Type.FINISH_TO_START));
      Stream<BarDependency> f2f = target.getFinishToFinish(GraphDirection.BACKWARD).stream()
        .map(createDependency(target, BarDependency.Type.FINISH_TO_FINISH));
      Stream<BarDependency> s2s = target.getStartToStart(GraphDirection.BACKWARD).stream()
        .map(createDependency(target, BarDependency.Type.START_TO_START));
      Stream<BarDependency> s2f = target.getStartToFinish(GraphDirection.BACKWARD).stream()
        .map(createDependency(target, BarDependency.Type.START_TO_FINISH));
      // The four link kinds are merged into a single stream for this target before adding.
      b.addAll(Stream.of(f2s, f2f, s2s, s2f).flatMap(Function.identity()).collect(Collectors.toList()));
    }
    b.addAll(buildBlockedDependencies(graph));
    return b.build();
  }

  @NotNull
  private static Function<Node, BarDependency> createDependency(Node target, BarDependency.Type type) {
    return source -> new BarDependency(type, source.getRowId(), target.getRowId());
  }
}

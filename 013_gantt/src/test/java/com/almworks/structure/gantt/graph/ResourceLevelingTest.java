package com.almworks.structure.gantt.graph;

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.SchedulingConstraint;
import com.almworks.structure.gantt.attributes.GanttAttributesBuilder;
import com.almworks.structure.gantt.calendar.ByPassingScheduler;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndex;
import com.almworks.structure.gantt.calendar.index.AvailabilityIndexProvider;
import com.almworks.structure.gantt.calendar.index.CalendarTimelineIndex;
import com.almworks.structure.gantt.calendar.index.TimelineIndexProvider;
import com.almworks.structure.gantt.calendar.weighed.WeighedTimestampRange;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.ConfigKt;
import com.almworks.structure.gantt.config.Slice;
import com.almworks.structure.gantt.config.GanttConfigBean;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.MaxCapacityResolver;
import com.almworks.structure.gantt.config.SchedulingField;
import com.almworks.structure.gantt.config.SchedulingSettings;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.config.SliceQueryDescription;
import com.almworks.structure.gantt.estimate.storypoint.StoryPointValueRangeFactory;
import com.almworks.structure.gantt.gantt.IGantt;
import com.almworks.structure.gantt.graph.basic.BasicGraph;
import com.almworks.structure.gantt.leveling.PriorityBasedLeveler;
import com.almworks.structure.gantt.leveling.LevelingDecisionChain;
import com.almworks.structure.gantt.leveling.LeveledTask;
import com.almworks.structure.gantt.leveling.LevelingPriorityResolver;
import com.almworks.structure.gantt.leveling.LevelingPriorityProvider;
import com.almworks.structure.gantt.leveling.LevelingPriority;
import com.almworks.structure.gantt.leveling.LevelingOptions;
import com.almworks.structure.gantt.leveling.LevelingContext;
import com.almworks.structure.gantt.leveling.IntLevelingPriority;
import com.almworks.structure.gantt.leveling.CancellationReason;
import com.almworks.structure.gantt.leveling.ApplyResourceLevelingRequest;
import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider;
import com.almworks.structure.gantt.resources.ResourceAllocation;
import com.almworks.structure.gantt.resources.OverallocationPeriod;
import com.almworks.structure.gantt.rest.data.config.SliceQueryType;
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler;
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactoryImpl;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.almworks.structure.gantt.services.GanttChartData;
import com.almworks.structure.gantt.services.change.LevelingChange;
import com.almworks.structure.gantt.settings.GanttDarkFeatures;
import com.almworks.structure.gantt.settings.GanttFeatures;
import com.almworks.structure.gantt.storage.id.GanttId;
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver;
import com.almworks.structure.gantt.storage.id.StrongGanttId;
import com.almworks.structure.gantt.util.Either;
import com.almworks.structure.gantt.util.EitherKt;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The leveling algorithm as the server's leveling job runs it ({@link PriorityBasedLeveler#levelGraph}): two
 * one-day tasks of the same user on the same day overload her (one unit of capacity); the later row is delayed by a
 * day, the other keeps its place.
 */
class ResourceLevelingTest {
  private static final LocalDate PROJECT_START = LocalDate.of(2024, 1, 8);
  private static final long START = PROJECT_START.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  private static final long DAY = Duration.ofDays(1).toMillis();
  private static final ItemIdentity ALICE = CoreIdentities.user("alice");
  private static final StrongGanttId DESIGN = new StrongGanttId("i", "1");
  private static final StrongGanttId BUILD = new StrongGanttId("i", "2");

  @Test
  void overlappingTasksOfOneUserAreMovedApart() throws Exception {
    Either<CancellationReason, LevelingChange> result = level(new LevelingOptions(false, false, false, false));

    assertTrue(result.isRight(), "leveling was not cancelled: " + result);
    LevelingChange change = result.right();
    assertEquals(Long.valueOf(DAY), change.getDelays().get(BUILD));
    assertFalse(change.getDelays().containsKey(DESIGN), "delays: " + change.getDelays());
  }

  /** Two units, one left: a task wanting both does not fit, the one wanting one unit wins. */
  @Test
  void aWinnerIsChargedItsOwnUnits() {
    LevelingDecisionChain chain = new LevelingDecisionChain(1, List.of(tasks -> tasks), new LevelingOptions(false, false, false, false), null);
    LeveledTask wide = leveled(1, DESIGN, 2.0), narrow = leveled(2, BUILD, 1.0);
    OverallocationPeriod period = new OverallocationPeriod(ALICE, 2.0, START, START + DAY);
    assertEquals(List.of(narrow), chain.getWinnersAndLosers(List.of(wide, narrow), period, 1.0).getFirst());
  }

  private static LeveledTask leveled(long rowId, StrongGanttId id, double maxCapacity) {
    return new LeveledTask(rowId, id, START, START + DAY, DAY, new IntLevelingPriority(0), maxCapacity, false, false, false,
      false, Duration.ZERO, false, 0, 0, Set.of(rowId), List.of(), Set.of(), false, 0, Map.of(ALICE, 100), null);
  }

  private static Either<CancellationReason, LevelingChange> level(LevelingOptions options) throws Exception {
    GanttGraph graph = new GanttGraph();
    graph.add(task(1, DESIGN));
    graph.add(task(2, BUILD));
    List<GanttBar> bars = List.of(bar(1), bar(2));
    Map<GanttId, Map<ItemIdentity, Integer>> assignments = Map.of(DESIGN, Map.of(ALICE, 100), BUILD, Map.of(ALICE, 100));
    Map<ItemIdentity, ResourceAllocation> allocation =
      Map.of(ALICE, new ResourceAllocation(List.of(new WeighedTimestampRange(START, START + DAY, 200f)), 0.0));
    GanttChartData<GanttConfigBean> data = new GanttChartData<>(graph, basicGraph(), proxy(GanttConfigBean.class, null),
      Map.of(1L, new GanttAttributesBuilder().estimate(Duration.ofDays(1)).build(),
        2L, new GanttAttributesBuilder().estimate(Duration.ofDays(1)).build()),
      allocation, bars, assignments);

    Config<GanttConfigBean> config = config();
    ByPassingScheduler plainTime = new ByPassingScheduler(ZoneOffset.UTC);
    GraphSchedulerFactoryImpl schedulers = new GraphSchedulerFactoryImpl(plainTime, Collections.emptyMap(), rowId -> false,
      proxy(GanttServiceProvider.class, config), new StoryPointValueRangeFactory(), () -> {});
    LevelingPriorityProvider priorities = rows -> {
      LongObjHppcOpenHashMap<LevelingPriority> map = LongObjHppcOpenHashMap.createForAdd(rows.size());
      rows.iterator().forEachRemaining(row -> map.put(row.value(), new IntLevelingPriority(0)));
      return (LongObjMap) map;
    };
    GanttItemIdResolver ids = proxy(GanttItemIdResolver.class, null);
    LevelingContext ctx = new LevelingContext(schedulers, proxy(DefaultsAwareResourceSettingsProvider.class, null),
      new SchedulingConstraint(TimeAxis.STRAIGHT, EitherKt.left(PROJECT_START)), new FallbackSchedulerEnabler(plainTime),
      availability(), ids, timeline(), new MaxCapacityResolver(config), priorities,
      new LevelingPriorityResolver(config, spec -> false), rowId -> false);

    IGantt gantt = proxy(IGantt.class, null);
    ApplyResourceLevelingRequest request = new ApplyResourceLevelingRequest(List.of(ALICE), START, options, 0);
    return new PriorityBasedLeveler(gantt, progress -> {}, proxy(GanttDarkFeatures.class, null))
      .levelGraph(request, data, Collections.emptyMap(), ctx, () -> null);
  }

  private static Task task(long rowId, StrongGanttId id) {
    Task task = new Task(rowId, id, null, Duration.ofDays(1), null, null, null, null, null, true, null, null,
      true, false, null, null, null, false, false, false, null, 0);
    task.setCalendarScheduler(new ByPassingScheduler(ZoneOffset.UTC));
    task.setResourceScheduler(new ByPassingScheduler(ZoneOffset.UTC));
    return task;
  }

  private static GanttBar bar(long rowId) {
    return new GanttBar(BarType.TASK, rowId, START, START + DAY, false, false, false, false, false, false,
      DAY, DAY, null, 0.0, 0L, 0L, 0L, 1.0, null, null, null, null, Map.of(ALICE, 100), null, false, true, false, 0,
      false, 0L, 0L, false, false, false, null, 0, 0L);
  }

  /** Every resource has one unit all the time, in plain time. */
  private static AvailabilityIndexProvider availability() {
    return new AvailabilityIndexProvider() {
      public AvailabilityIndex getAvailabilityIndex(ItemIdentity resource, double maxCapacity) { return full(); }
      public AvailabilityIndex getDefaultAvailabilityIndex(double maxCapacity) { return full(); }
    };
  }

  private static AvailabilityIndex full() {
    return new AvailabilityIndex() {
      public double getCapacityAt(long timestamp) { return 1.0; }
      public long getWork(long from, long until) { return Math.max(0, until - from); }
      public NavigableMap<Long, Double> getCapacityTimeline() { return new TreeMap<>(Map.of(Long.MIN_VALUE, 1.0)); }
    };
  }

  private static TimelineIndexProvider timeline() {
    CalendarTimelineIndex plain = proxyOf(CalendarTimelineIndex.class, (method, args) -> method.startsWith("schedule")
      ? ZonedDateTime.ofInstant(Instant.ofEpochMilli((Long) args[0] + (method.equals("scheduleForward") ? (Long) args[1] : -(Long) args[1])), ZoneOffset.UTC)
      : null);
    return proxyOf(TimelineIndexProvider.class, (method, args) -> plain);
  }

  /** The chart's base settings, leveling priority 0 and one unit of capacity a task. */
  private static Config<GanttConfigBean> config() {
    SliceParams base = new SliceParams(new SliceQueryDescription(SliceQueryType.ALL, null, null, null), "base", true,
      Collections.emptyList(), Map.of("levelingPriority", "0", "maxCapacity", "1"));
    return new Config<>(proxy(GanttConfigBean.class, null), base, LongObjMap.EMPTY,
      new ArrayList<>(List.of(new Slice<>(new LongArray(new long[]{1, 2}), base, ConfigKt.BASE_SLICE_INDEX))),
      params -> new SchedulingSettings(field(SchedulingField.SchedulingKind.START), field(SchedulingField.SchedulingKind.FINISH),
        field(SchedulingField.SchedulingKind.MILESTONE), field(SchedulingField.SchedulingKind.FINISH), false, false, false,
        null, null, null, proxy(GanttFeatures.class, null)), slice -> null);
  }

  private static SchedulingField field(SchedulingField.SchedulingKind kind) {
    return new SchedulingField(null, false, kind, false, ZoneOffset.UTC, false);
  }

  private static BasicGraph basicGraph() throws Exception {
    Constructor<BasicGraph> constructor = BasicGraph.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  private static <T> T proxy(Class<T> type, Object config) {
    return proxyOf(type, (method, args) -> method.equals("getConfig") ? config : null);
  }

  /** An interface answering by method name; primitives not answered are zero or false. */
  @SuppressWarnings("unchecked")
  private static <T> T proxyOf(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
      Object value = answer.apply(method.getName(), args);
      if (value != null || !method.getReturnType().isPrimitive()) return value;
      Class<?> r = method.getReturnType();
      if (r == boolean.class) return false;
      if (r == long.class) return 0L;
      if (r == int.class) return 0;
      return r == double.class ? (Object) 0.0 : (Object) 0f;
    });
  }
}

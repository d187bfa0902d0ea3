package com.almworks.structure.gantt.graph;

import com.almworks.integers.LongObjMap;
import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.ScheduledGraph;
import com.almworks.structure.gantt.SchedulingConstraint;
import com.almworks.structure.gantt.calendar.ByPassingScheduler;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.GanttConfigBean;
import com.almworks.structure.gantt.config.GanttServiceProvider;
import com.almworks.structure.gantt.config.SchedulingField;
import com.almworks.structure.gantt.config.SchedulingSettings;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.config.SliceQueryDescription;
import com.almworks.structure.gantt.rest.data.config.SliceQueryType;
import com.almworks.structure.gantt.estimate.storypoint.StoryPointValueRangeFactory;
import com.almworks.structure.gantt.settings.GanttFeatures;
import com.almworks.structure.gantt.scheduling.ConflictType;
import com.almworks.structure.gantt.scheduling.FallbackSchedulerEnabler;
import com.almworks.structure.gantt.scheduling.GraphSchedulerFactoryImpl;
import com.almworks.structure.gantt.scheduling.SchedulingConflict;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.almworks.structure.gantt.storage.id.StrongGanttId;
import com.almworks.structure.gantt.util.EitherKt;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The chart's scheduler finds the conflict of a task whose manual start comes before its predecessor
 * finishes (the start it should have and by how much it is early), and keeps a conflict the user ignored, marked so.
 */
class SchedulingConflictTest {
  /**
   * Both the scheduling constraint's start and build's manual start, so build is placed before
   * design can finish.
   */
  private static final LocalDate PROJECT_START = LocalDate.of(2024, 1, 8);
  /**
   * Row ids in schedule() are 1 for DESIGN and 2 for BUILD; the ignored map is keyed by these row
   * ids.
   */
  private static final StrongGanttId DESIGN = new StrongGanttId("i", "1");
  private static final StrongGanttId BUILD = new StrongGanttId("i", "2");

  @Test
  void manualStartBeforePredecessorFinishIsAConflict() {
    ScheduledGraph schedule = schedule(Collections.emptyMap());

    assertTrue(schedule.getSchedulingConflicts(DESIGN).isEmpty());
    Set<SchedulingConflict> conflicts = schedule.getSchedulingConflicts(BUILD);
    assertEquals(1, conflicts.size(), "conflicts: " + conflicts);
    SchedulingConflict conflict = conflicts.iterator().next();
    assertEquals(ConflictType.MS_D_S, conflict.getType());
    // design takes two days from the project start: build should start then, it starts two days early
    assertEquals(at(PROJECT_START.plusDays(2)), conflict.getExpectedTime());
    // The difference is in milliseconds: two days are 2 × 24 × 3600 × 1000 = 172,800,000.
    assertEquals(Duration.ofDays(2).toMillis(), conflict.getDiff());
    assertFalse(conflict.isIgnored());
  }

  @Test
  void ignoredConflictStaysMarkedIgnored() {
    // Key 2 is build's row id, so only build's MS_D_S conflict is ignored.
    ScheduledGraph schedule = schedule(Collections.singletonMap(2L, EnumSet.of(ConflictType.MS_D_S)));

    SchedulingConflict conflict = schedule.getSchedulingConflicts(BUILD).iterator().next();
    assertEquals(ConflictType.MS_D_S, conflict.getType());
    assertTrue(conflict.isIgnored());
  }

  /** Design (two days), then build (one day, started by hand on the project start), finish to start. */
  private static ScheduledGraph schedule(Map<Long, Set<ConflictType>> ignored) {
    Task design = task(1, DESIGN, Duration.ofDays(2), null);
    Task build = task(2, BUILD, Duration.ofDays(1), PROJECT_START.atStartOfDay());
    build.addFinishToStart(new NodeDependency(design, BarDependency.Type.FINISH_TO_START, Collections.emptySet(), 0L, true));
    GanttGraph graph = new GanttGraph();
    graph.add(design);
    graph.add(build);

    // The same zone that at() converts in. The expected time asserted above is the start plus
    // exactly two days, so the estimate is added here as elapsed time.
    ByPassingScheduler plainTime = new ByPassingScheduler(ZoneOffset.UTC);
    GraphSchedulerFactoryImpl factory = new GraphSchedulerFactoryImpl(plainTime, ignored, rowId -> false,
      serviceProvider(), new StoryPointValueRangeFactory(), () -> {});
    return factory.createScheduler(graph, new FallbackSchedulerEnabler(plainTime),
      new SchedulingConstraint(TimeAxis.STRAIGHT, EitherKt.left(PROJECT_START))).schedule();
  }

  private static Task task(long rowId, StrongGanttId id, Duration estimate, LocalDateTime manualStart) {
    // The flag after the two nulls follows the manual start: it is true only for a task without
    // one, here design.
    Task task = new Task(rowId, id, null, estimate, null, null, manualStart, null, null, true, null, null,
      manualStart == null, false, null, null, null, false, false, false, null, 0);
    // Each task gets its own schedulers in the same zone as the graph's, so all times agree in
    // UTC.
    task.setCalendarScheduler(new ByPassingScheduler(ZoneOffset.UTC));
    task.setResourceScheduler(new ByPassingScheduler(ZoneOffset.UTC));
    return task;
  }

  /** The chart's base settings: no sprints, no backlog board, resolution dates not used as finish. */
  @SuppressWarnings("unchecked")
  private static GanttServiceProvider<?, ?> serviceProvider() {
    SliceParams base = new SliceParams(new SliceQueryDescription(SliceQueryType.ALL, null, null, null), "base", true, Collections.emptyList(), Collections.emptyMap());
    Config<GanttConfigBean> config = new Config<>(proxy(GanttConfigBean.class, null), base, LongObjMap.EMPTY,
      new ArrayList<>(), params -> new SchedulingSettings(field(SchedulingField.SchedulingKind.START),
      field(SchedulingField.SchedulingKind.FINISH), field(SchedulingField.SchedulingKind.MILESTONE),
      field(SchedulingField.SchedulingKind.FINISH), false, false, false, null, null, null, proxy(GanttFeatures.class, null)), slice -> null);
    // The provider proxy answers only getConfig, with the config built above.
    return proxy(GanttServiceProvider.class, config);
  }

  private static SchedulingField field(SchedulingField.SchedulingKind kind) {
    return new SchedulingField(null, false, kind, false, ZoneOffset.UTC, false);
  }

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Object config) {
    // Methods returning boolean answer false and all others null. A method with another primitive
    // return type would throw NullPointerException when the null is unboxed, so any such call
    // needs its own answer here.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
      (p, method, args) -> method.getName().equals("getConfig") ? config : method.getReturnType() == boolean.class ? false : null);
  }

  /**
   * Epoch milliseconds at UTC midnight, the unit getExpectedTime uses.
   */
  private static long at(LocalDate date) {
    return date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
  }
}

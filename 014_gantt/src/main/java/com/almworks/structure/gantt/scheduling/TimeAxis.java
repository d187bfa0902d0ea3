/*
 * Mirrors scheduling operations so one scheduling algorithm can run either from start dates
 * towards finish dates or backwards from finish dates. Each constant implements the same abstract
 * operations. STRAIGHT passes calls to CalendarScheduler, DurationMeasurer and the node graph
 * unchanged. REVERSED swaps start with finish, earlier with later, min with max, start-to-start
 * with finish-to-finish dependencies, and the graph direction. Callers work in axis terms, so a
 * value called a start is the real finish on the reversed axis, and createSchedule turns such an
 * axis pair back into a GanttSchedule in real order. Shared helpers such as isLater and the
 * boundary lookups are built from these primitives, so they behave correctly on both axes without
 * branching.
 */
package com.almworks.structure.gantt.scheduling;

import com.almworks.structure.gantt.BarDependency;
import com.almworks.structure.gantt.ConstraintType;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.DurationMeasurer;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.graph.Node;
import com.almworks.structure.gantt.graph.NodeDependency;
import com.almworks.structure.gantt.util.Either;
import com.atlassian.annotations.PublicApi;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@PublicApi
public enum TimeAxis {
  /**
   * Project schedule starts with the earliest start and finishes with the latest finish. All constraints are normal.
   */
  STRAIGHT {
    @Override
    public @Nullable Long later(@Nullable Long t1, @Nullable Long t2) {
      // Returns the larger timestamp. A null argument counts as absent, so later(null, 7L) yields
      // 7 and two nulls yield null.
      return getEither(t1, t2, Math::max);
    }

    @Override
    @Nullable Long earlier(@Nullable Long t1, @Nullable Long t2) {
      return getEither(t1, t2, Math::min);
    }

    @Override
    @NotNull ConstraintType constraint(@NotNull ConstraintType type) {
      // Constraints need no translation on the forward-running axis.
      return type;
    }

    @Override
    long finish(@NotNull CalendarScheduler scheduler, long start, @NotNull Duration estimate) {
      return scheduler.scheduleFinish(start, estimate);
    }

    @Override
    long finish(@NotNull CalendarScheduler scheduler, @NotNull LocalDateTime start, @NotNull Duration estimate) {
      return scheduler.scheduleFinish(start, estimate);
    }

    @Override
    long start(@NotNull CalendarScheduler scheduler, long finish, @NotNull Duration estimate) {
      // Derives the start by scheduling backwards from the finish through the calendar.
      return scheduler.scheduleStartByFinish(finish, estimate);
    }

    @Override
    long adjustManualStart(@NotNull CalendarScheduler scheduler, @NotNull LocalDateTime manualStart, @Nullable LocalDateTime manualFinish, @NotNull Duration estimate) {
      // The manual finish and the estimate are not needed here; only the given start is moved onto
      // the calendar.
      return scheduler.adjustStart(manualStart);
    }

    @Override
    long adjustManualFinish(@NotNull CalendarScheduler scheduler, @Nullable LocalDateTime manualStart, @NotNull LocalDateTime dateTime, @NotNull Duration estimate) {
      // Only the manual finish is adjusted; the manual start and the estimate are unused on this
      // axis.
      return scheduler.adjustFinish(dateTime);
    }

    @Override
    long adjustFinish(@NotNull CalendarScheduler scheduler, long timestamp) {
      return scheduler.adjustFinish(timestamp);
    }

    @Override
    long adjustStart(@NotNull CalendarScheduler scheduler, @NotNull Either<LocalDate, Long> projectConstraint) {
      // A plain date constraint is taken as midnight at the start of that day, while a timestamp
      // constraint is adjusted as it is. The assert only runs when assertions are enabled.
      return projectConstraint.fold(date -> {
        assert date != null;
        return scheduler.adjustStart(LocalDateTime.of(date, LocalTime.MIN));
      }, scheduler::adjustStart);
    }

    @Override
    long adjustStartPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp) {
      // Steps forward by the scheduler's precision, handing over adjustStart as the adjuster for
      // the result.
      return scheduler.plusPrecision(timestamp, scheduler::adjustStart);
    }

    @Override
    long adjustFinishPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp) {
      return scheduler.plusPrecision(timestamp, scheduler::adjustFinish);
    }

    @Override
    public @NotNull Duration diff(@NotNull DurationMeasurer measurer, long t1, long t2) {
      return measurer.diff(t1, t2);
    }

    @Override
    @NotNull GanttSchedule createSchedule(long start, long finish) {
      return new GanttSchedule(start, finish);
    }

    @Override
    @NotNull Set<NodeDependency> fsNodeDependencies(@NotNull Node node) {
      // Predecessor links are read against the axis direction, which is the opposite of forward().
      return node.getFinishToStart(Direction.BACKWARD);
    }

    @Override
    @NotNull Set<NodeDependency> ssNodeDependencies(@NotNull Node node) {
      return node.getStartToStart(Direction.BACKWARD);
    }

    @Override
    @NotNull Set<NodeDependency> ffNodeDependencies(@NotNull Node node) {
      return node.getFinishToFinish(Direction.BACKWARD);
    }

    @Override
    @NotNull Set<NodeDependency> sfNodeDependencies(@NotNull Node node) {
      return node.getStartToFinish(Direction.BACKWARD);
    }

    @Override
    public Direction forward() {
      return Direction.FORWARD;
    }

    @Override
    public long minTimestamp() {
      // Zero is the lowest point on this axis, so later(minTimestamp(), t) returns t for any
      // non-negative t.
      return 0L;
    }

    @Override
    @NotNull BarDependency.Type dependencyType(@NotNull BarDependency.Type type) {
      return type;
    }
  },

  /**
   * Project schedule is symmetrical to the straight one. I.e. it starts with the latest finish and finishes with
   * the earliest start. Constraint types are reversed (e.g. 'start no earlier than' only makes sense for the straight
   * project schedule).
   */
  REVERSED {
    @Override
    public @Nullable Long later(@Nullable Long t1, @Nullable Long t2) {
      // Later on the reversed axis means earlier in real time, so later(5L, 9L) gives 5 here but 9
      // on STRAIGHT.
      return getEither(t1, t2, Math::min);
    }

    @Override
    @Nullable Long earlier(@Nullable Long t1, @Nullable Long t2) {
      return getEither(t1, t2, Math::max);
    }

    @Override
    @NotNull ConstraintType constraint(@NotNull ConstraintType type) {
      // Each constraint maps to its mirror, with start becoming finish and earlier becoming later;
      // for example, START_NO_EARLIER turns into FINISH_NO_LATER. Any other type throws
      // IllegalArgumentException.
      switch (type) {
        case START_NO_EARLIER:
          return ConstraintType.FINISH_NO_LATER;
        case START_NO_LATER:
          return ConstraintType.FINISH_NO_EARLIER;
        case FINISH_NO_EARLIER:
          return ConstraintType.START_NO_LATER;
        case FINISH_NO_LATER:
          return ConstraintType.START_NO_EARLIER;
        default:
          throw new IllegalArgumentException("Wrong type: " + type);
      }
    }

    @Override
    long finish(@NotNull CalendarScheduler scheduler, long start, @NotNull Duration estimate) {
        // The axis start is the real finish, so the axis finish is found by scheduling the real
        // start backwards from it.
        return scheduler.scheduleStartByFinish(start, estimate);
    }

    @Override
    long finish(@NotNull CalendarScheduler scheduler, @NotNull LocalDateTime start, @NotNull Duration estimate) {
      return scheduler.scheduleStartByFinish(start, estimate);
    }

    @Override
    long start(@NotNull CalendarScheduler scheduler, long finish, @NotNull Duration estimate) {
      // Conversely, the axis start is reached by scheduling forward from the real start, which
      // arrives here as finish.
      return scheduler.scheduleFinish(finish, estimate);
    }

    // The returned value is the axis start, which is a real finish on this axis; the estimate is
    // only consulted when no manual finish is set.
    @Override
    long adjustManualStart(@NotNull CalendarScheduler scheduler, @NotNull LocalDateTime manualStart, @Nullable LocalDateTime manualFinish, @NotNull Duration estimate) {
      // if have manual finish, we adjust it as that's the only timestamp we have to adjust
      // else, we need to schedule the finish properly
      if (manualFinish != null) { // if actual finish exists, we consider it's fixed, and schedule back
        return scheduler.adjustFinish(manualFinish);
      } else if (estimate.isZero()) { // also if it's a milestone
        return scheduler.adjustFinish(manualStart);
      } else { // otherwise, we schedule finish from given start
        return scheduler.scheduleFinish(manualStart, estimate);
      }
    }

    // Returns the axis finish, which on this axis is the bar's real start.
    @Override
    long adjustManualFinish(
            @NotNull CalendarScheduler scheduler, @Nullable LocalDateTime manualStart,
            @NotNull LocalDateTime manualFinish, @NotNull Duration estimate) {
      // if have manual start, we adjust it as that's the only timestamp we have to adjust
      // else, we need to schedule the start properly
      if (manualStart != null) {
        return scheduler.adjustStart(manualStart);
      } else if (estimate.isZero()) { // also if it's a milestone
        return scheduler.adjustStart(manualFinish);
      } else {
        return scheduler.scheduleStartByFinish(manualFinish, estimate);
      }
    }

    @Override
    long adjustFinish(@NotNull CalendarScheduler scheduler, long timestamp) {
      // An axis finish is a real start, so the start adjuster applies.
      return scheduler.adjustStart(timestamp);
    }

    @Override
    long adjustStart(@NotNull CalendarScheduler scheduler, @NotNull Either<LocalDate, Long> projectConstraint) {
      // Uses the same date and timestamp handling as STRAIGHT, but here the project constraint
      // bounds the real finish, so it goes through adjustFinish.
      return projectConstraint.fold(date -> {
        assert date != null;
        return scheduler.adjustFinish(LocalDateTime.of(date, LocalTime.MIN));
      }, scheduler::adjustFinish);
    }

    @Override
    long adjustStartPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp) {
      // Steps backwards in real time by the precision, which is forward on this axis, and adjusts
      // the result as a real finish.
      return scheduler.minusPrecision(timestamp, scheduler::adjustFinish);
    }

    @Override
    long adjustFinishPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp) {
      return scheduler.minusPrecision(timestamp, scheduler::adjustStart);
    }


    @Override
    public @NotNull Duration diff(@NotNull DurationMeasurer measurer, long t1, long t2) {
      // The arguments go to the measurer in swapped order, mirroring the reversed order of
      // timestamps on this axis.
      return measurer.diff(t2, t1);
    }

    @Override
    @NotNull GanttSchedule createSchedule(long start, long finish) {
      // The axis pair is turned back into real order, so the axis finish becomes the schedule
      // start.
      return new GanttSchedule(finish, start);
    }

    @Override
    @NotNull Set<NodeDependency> fsNodeDependencies(@NotNull Node node) {
      return node.getFinishToStart(Direction.FORWARD);
    }

    @Override
    @NotNull Set<NodeDependency> ssNodeDependencies(@NotNull Node node) {
      // Start-to-start and finish-to-finish lookups are swapped to match dependencyType, while fs
      // and sf keep their kind. Links are read in the FORWARD direction, opposite to forward().
      return node.getFinishToFinish(Direction.FORWARD);
    }

    @Override
    @NotNull Set<NodeDependency> ffNodeDependencies(@NotNull Node node) {
      return node.getStartToStart(Direction.FORWARD);
    }

    @Override
    @NotNull Set<NodeDependency> sfNodeDependencies(@NotNull Node node) {
      return node.getStartToFinish(Direction.FORWARD);
    }

    @Override
    public Direction forward() {
      return Direction.BACKWARD;
    }

    @Override
    public long minTimestamp() {
      // Long.MAX_VALUE is the lowest point on this axis because later takes the minimum here, so
      // later(Long.MAX_VALUE, t) returns t.
      return Long.MAX_VALUE;
    }

    @Override
    @NotNull BarDependency.Type dependencyType(@NotNull BarDependency.Type type) {
      // Finish-to-start and start-to-finish read the same in mirror, so only FF and SS swap; any
      // other type throws.
      switch (type) {
        case FINISH_TO_START:
        case START_TO_FINISH:
          return type;
        case FINISH_TO_FINISH:
          return BarDependency.Type.START_TO_START;
        case START_TO_START:
          return BarDependency.Type.FINISH_TO_FINISH;
        default:
          throw new IllegalArgumentException("Wrong type: " + type);
      }
    }
  };

  /**
   * True when t1 lies strictly beyond t2 on this axis, or when t2 is null while t1 is not. On
   * STRAIGHT, isLater(9, 5) is true, isLater(5, 5) is false, isLater(null, 5) is false, isLater(5,
   * null) is true, and two nulls give false.
   */
  boolean isLater(@Nullable Long t1, @Nullable Long t2) {
    return !Objects.equals(later(t1, t2), t2);
  }

  /**
   * @return if this axis is {@link TimeAxis#STRAIGHT} the other axis is {@link TimeAxis#REVERSED} and vice versa.
   */
  @NotNull
  public TimeAxis reverse() {
    return this == STRAIGHT ? REVERSED : STRAIGHT;
  }

  /**
   * Nulls mean no value, so a non-null argument always gives a non-null result, as both constants
   * implement through getEither.
   */
  @Contract("_, !null -> !null; !null, _ -> !null; null, null -> null")
  public abstract @Nullable Long later(@Nullable Long t1, @Nullable Long t2);

  @Contract("_, !null -> !null; !null, _ -> !null; null, null -> null")
  abstract @Nullable Long earlier(@Nullable Long t1, @Nullable Long t2);

  abstract @NotNull ConstraintType constraint(@NotNull ConstraintType type);

  /**
   * Computes the axis finish from an axis start and a work estimate through the calendar.
   */
  abstract long finish(@NotNull CalendarScheduler scheduler, long start, @NotNull Duration estimate);

  abstract long finish(@NotNull CalendarScheduler scheduler, @NotNull LocalDateTime start, @NotNull Duration estimate);

  abstract long start(@NotNull CalendarScheduler scheduler, long finish, @NotNull Duration estimate);

  /**
   * Returns the axis start for a bar with manually set dates; manualFinish may be null.
   */
  abstract long adjustManualStart(
          @NotNull CalendarScheduler scheduler, @NotNull LocalDateTime manualStart,
          @Nullable LocalDateTime manualFinish, @NotNull Duration estimate);

  abstract long adjustManualFinish(
          @NotNull CalendarScheduler scheduler, @Nullable LocalDateTime manualStart, @NotNull LocalDateTime manualFinish,
          @NotNull Duration estimate);

  /**
   * Adjusts a project-level constraint, given either as a date or as a timestamp, to an axis
   * start.
   */
  abstract long adjustStart(@NotNull CalendarScheduler scheduler, @NotNull Either<LocalDate, Long> projectConstraint);

  abstract long adjustFinish(@NotNull CalendarScheduler scheduler, long timestamp);

  abstract long adjustStartPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp);

  abstract long adjustFinishPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp);

  public abstract @NotNull Duration diff(@NotNull DurationMeasurer measurer, long t1, long t2);

  /**
   * Takes an axis start and finish and builds the schedule in real order.
   */
  abstract @NotNull GanttSchedule createSchedule(long start, long finish);

  /**
   * Each lookup returns the dependency records of one kind in axis terms; fsDependencies and its
   * siblings reduce them to the linked nodes.
   */
  abstract @NotNull Set<NodeDependency> fsNodeDependencies(@NotNull Node node);

  abstract @NotNull Set<NodeDependency> ssNodeDependencies(@NotNull Node node);

  abstract @NotNull Set<NodeDependency> ffNodeDependencies(@NotNull Node node);

  abstract @NotNull Set<NodeDependency> sfNodeDependencies(@NotNull Node node);

  abstract @NotNull BarDependency.Type dependencyType(@NotNull BarDependency.Type type);

  /**
   * The graph direction in which this axis proceeds; the dependency lookups on each constant use
   * the opposite direction.
   */
  public abstract Direction forward();

  /**
   * @return a minimum allowed date for the schedule
   */
  public abstract long minTimestamp();

  /**
   * Finish-to-start and finish-to-finish predecessors bound a bar by the finish of their wider
   * range, while start-based ones use the start of their tighter range. This axis is handed to the
   * schedule's getter.
   */
  long fsBoundary(@NotNull ScheduledRanges ranges) {
    return WIDER_FINISH.apply(ranges, this);
  }

  long ssBoundary(@NotNull ScheduledRanges ranges) {
    return TIGHTER_START.apply(ranges, this);
  }

  long ffBoundary(@NotNull ScheduledRanges ranges) {
    return WIDER_FINISH.apply(ranges, this);
  }

  long sfBoundary(@NotNull ScheduledRanges ranges) {
    return TIGHTER_START.apply(ranges, this);
  }

  /**
   * Collapses the records to a set of linked nodes, so several links to the same node give one
   * entry.
   */
  @NotNull Set<Node> fsDependencies(@NotNull Node node) {
    return nodeDependencies(fsNodeDependencies(node));
  }

  @NotNull Set<Node> ssDependencies(@NotNull Node node) {
    return nodeDependencies(ssNodeDependencies(node));
  }

  @NotNull Set<Node> ffDependencies(@NotNull Node node) {
    return nodeDependencies(ffNodeDependencies(node));
  }

  @NotNull Set<Node> sfDependencies(@NotNull Node node) {
    return nodeDependencies(sfNodeDependencies(node));
  }

  /**
   * The chooser functions are built once and shared by both constants.
   */
  private static final BiFunction<ScheduledRanges, TimeAxis, Long> TIGHTER_START = boundaryChooser(ScheduledRanges::getTighter, GanttSchedule::getStart);

  private static final BiFunction<ScheduledRanges, TimeAxis, Long> WIDER_FINISH = boundaryChooser(ScheduledRanges::getWider, GanttSchedule::getFinish);

  private static @NotNull BiFunction<ScheduledRanges, TimeAxis, Long> boundaryChooser(
          @NotNull Function<ScheduledRanges, GanttSchedule> scheduleChooser, @NotNull BiFunction<GanttSchedule, TimeAxis, Long> timestampChooser) {
    // Null ranges or a null chosen schedule produce a null result rather than an exception inside
    // the lambda.
    return (ranges, axis) -> {
      if (ranges == null) return null;
      GanttSchedule schedule = scheduleChooser.apply(ranges);
      if (schedule == null) return null;
      return timestampChooser.apply(schedule, axis);
    };
  }

  /**
   * A null operand is treated as missing and the other operand is returned unchanged; only two
   * non-null values reach the operation.
   */
  private static @Nullable Long getEither(@Nullable Long t1, @Nullable Long t2, @NotNull BiFunction<Long, Long, Long> operation) {
    if (t1 == null) return t2;
    if (t2 == null) return t1;
    return operation.apply(t1, t2);
  }

  private static @NotNull Set<Node> nodeDependencies(Set<NodeDependency> dependencyData) {
    return dependencyData.stream().map(NodeDependency::getNode).collect(Collectors.toSet());
  }
}

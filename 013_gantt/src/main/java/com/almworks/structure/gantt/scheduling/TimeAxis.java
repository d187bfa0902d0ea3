/*
 * Gives scheduling code two time directions: STRAIGHT, where time runs forward from starts, and
 * REVERSED, where it runs backward from finishes. STRAIGHT passes most calls directly to
 * CalendarScheduler or DurationMeasurer and reads BACKWARD dependency links. REVERSED mirrors each
 * operation: it swaps min and max, start and finish computations, constraint types, the argument
 * order of durations and the ends of a schedule, and it reads FORWARD links with start-to-start
 * and finish-to-finish exchanged. The static choosers TIGHTER_START and WIDER_FINISH pick a
 * boundary timestamp from ScheduledRanges through the axis. Neither constant holds mutable state.
 */
package com.almworks.structure.gantt.scheduling;

import com.almworks.integers.LongSet;
import com.almworks.structure.gantt.ConstraintType;
import com.almworks.structure.gantt.GanttSchedule;
import com.almworks.structure.gantt.calendar.CalendarScheduler;
import com.almworks.structure.gantt.calendar.DurationMeasurer;
import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.graph.Node;
import com.atlassian.fugue.Either;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each constant implements every abstract operation, so a caller holding a TimeAxis can compare,
 * compute and adjust times the same way in either direction.
 */
public enum TimeAxis {

  /**
   * Earlier time is earlier
   */
  STRAIGHT {
    @Override
    public Long later(@Nullable Long t1, @Nullable Long t2) {
      // On this axis the larger timestamp is later, so later(3, 7) returns 7; a null argument
      // yields the other argument.
      return getEither(t1, t2, Math::max);
    }

    @Override
    @Nullable
    Long earlier(@Nullable Long t1, @Nullable Long t2) {
      return getEither(t1, t2, Math::min);
    }

    @NotNull
    @Override
    ConstraintType constraint(@NotNull ConstraintType type) {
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
      return scheduler.scheduleStartByFinish(finish, estimate);
    }

    @Override
    long adjustManualStart(@NotNull CalendarScheduler scheduler,
      @NotNull LocalDateTime manualStart, @Nullable LocalDateTime manualFinish, @NotNull Duration estimate)
    {
      return scheduler.adjustStart(manualStart);
    }

    @Override
    long adjustManualFinish(@NotNull CalendarScheduler scheduler,
      @Nullable LocalDateTime manualStart, @NotNull LocalDateTime manualFinish, @NotNull Duration estimate)
    {
      return scheduler.adjustFinish(manualFinish);
    }

    @Override
    long adjustFinish(@NotNull CalendarScheduler scheduler, long timestamp) {
      return scheduler.adjustFinish(timestamp);
    }

    @Override
    long adjustStart(@NotNull CalendarScheduler scheduler, @NotNull Either<LocalDate, Long> projectConstraint) {
      return projectConstraint.fold(
        date -> {
          assert date != null;
          return scheduler.adjustStart(LocalDateTime.of(date, LocalTime.MIN));
        }, scheduler::adjustStart);
    }

    @Override
    long adjustStartPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp) {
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

    @NotNull
    @Override
    GanttSchedule createSchedule(long start, long finish) {
      return new GanttSchedule(start, finish);
    }

    @Override
    long fsBoundary(@NotNull ScheduledRanges ranges) {
      return WIDER_FINISH.apply(ranges, this);
    }

    @Override
    long ssBoundary(@NotNull ScheduledRanges ranges) {
      return TIGHTER_START.apply(ranges, this);
    }

    @Override
    long ffBoundary(@NotNull ScheduledRanges ranges) {
      return WIDER_FINISH.apply(ranges, this);
    }

    @Override
    long sfBoundary(@NotNull ScheduledRanges ranges) {
      return TIGHTER_START.apply(ranges, this);
    }

    @Override
    @NotNull
    Set<Node> fsDependencies(@NotNull Node node) {
      return nodeDependencies(node.getFinishToStart(Direction.BACKWARD));
    }

    @Override
    @NotNull
    Set<Node> ssDependencies(@NotNull Node node) {
      return nodeDependencies(node.getStartToStart(Direction.BACKWARD));
    }

    @Override
    @NotNull
    Set<Node> ffDependencies(@NotNull Node node) {
      return nodeDependencies(node.getFinishToFinish(Direction.BACKWARD));
    }

    @Override
    @NotNull
    Set<Node> sfDependencies(@NotNull Node node) {
      return nodeDependencies(node.getStartToFinish(Direction.BACKWARD));
    }

    @Override
    public Direction forward() {
      return Direction.FORWARD;
    }

    @Override
    public long minTimestamp() {
      return 0L;
    }
  },

  /**
   * Earlier time is later
   */
  REVERSED {
    @Override
    public Long later(@Nullable Long t1, @Nullable Long t2) {
      // Here the smaller timestamp is later, so later(3, 7) returns 3; null handling is the same
      // as STRAIGHT through getEither.
      return getEither(t1, t2, Math::min);
    }

    @Override
    @Nullable
    Long earlier(@Nullable Long t1, @Nullable Long t2) {
      return getEither(t1, t2, Math::max);
    }

    @NotNull
    @Override
    ConstraintType constraint(@NotNull ConstraintType type) {
      // Each constraint is mirrored by swapping start with finish and earlier with later, so
      // START_NO_EARLIER becomes FINISH_NO_LATER; any other type throws IllegalArgumentException.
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
      // Going backward, the axis "finish" of a task is its real start, so it is found by
      // scheduling the estimate back from the given point.
      return scheduler.scheduleStartByFinish(start, estimate);
    }

    @Override
    long finish(@NotNull CalendarScheduler scheduler, @NotNull LocalDateTime start, @NotNull Duration estimate) {
      return scheduler.scheduleStartByFinish(start, estimate);
    }

    @Override
    long start(@NotNull CalendarScheduler scheduler, long finish, @NotNull Duration estimate) {
      // The axis "start" here is the real finish, reached by scheduling the estimate forward from
      // the given point.
      return scheduler.scheduleFinish(finish, estimate);
    }

    @Override
    long adjustManualStart(@NotNull CalendarScheduler scheduler,
      @NotNull LocalDateTime manualStart, @Nullable LocalDateTime manualFinish, @NotNull Duration estimate)
    {
      // With a zero estimate and no manual finish there is no interval to place, so the call is
      // rejected with IllegalArgumentException.
      Validate.isTrue(!estimate.isZero() || manualFinish != null, "Wrong scheduling parameters: cannot adjust manual start with zero estimate in reverse axis");
      // Returns the real finish, which is this axis's start: the calendar-adjusted manual finish
      // when given, otherwise the manual start scheduled forward by the estimate.
      return manualFinish == null ?
        scheduler.scheduleFinish(manualStart, estimate) :
        scheduler.adjustFinish(manualFinish);
    }

    @Override
    long adjustManualFinish(@NotNull CalendarScheduler scheduler,
      @Nullable LocalDateTime manualStart, @NotNull LocalDateTime manualFinish, @NotNull Duration estimate)
    {
      // Mirror of adjustManualStart: a zero estimate with no manual start is rejected.
      Validate.isTrue(!estimate.isZero() || manualStart != null, "Wrong scheduling parameters: cannot adjust manual finish with zero estimate in reverse axis");
      // Returns the real start, which is this axis's finish: the adjusted manual start when given,
      // otherwise the manual finish scheduled back by the estimate.
      return manualStart == null ?
        scheduler.scheduleStartByFinish(manualFinish, estimate) :
        scheduler.adjustStart(manualStart);
    }

    @Override
    long adjustFinish(@NotNull CalendarScheduler scheduler, long timestamp) {
      return scheduler.adjustStart(timestamp);
    }

    @Override
    long adjustStart(@NotNull CalendarScheduler scheduler, @NotNull Either<LocalDate, Long> projectConstraint) {
      // The REVERSED project constraint lands on a task's real finish, so both the date and the
      // timestamp forms go through adjustFinish.
      return projectConstraint.fold(
        date -> {
          assert date != null;
          // A bare date becomes midnight at the start of that day (LocalTime.MIN); the assert only
          // runs when assertions are enabled.
          return scheduler.adjustFinish(LocalDateTime.of(date, LocalTime.MIN));
        }, scheduler::adjustFinish);
    }

    @Override
    long adjustStartPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp) {
      // Uses minusPrecision where STRAIGHT uses plusPrecision, and the opposite end's adjuster, so
      // the step mirrors the straight axis.
      return scheduler.minusPrecision(timestamp, scheduler::adjustFinish);
    }

    @Override
    long adjustFinishPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp) {
      return scheduler.minusPrecision(timestamp, scheduler::adjustStart);
    }

    @Override
    public @NotNull Duration diff(@NotNull DurationMeasurer measurer, long t1, long t2) {
      // Arguments are swapped so a span measured in this axis's order is passed to the measurer in
      // real time order.
      return measurer.diff(t2, t1);
    }

    @NotNull
    @Override
    GanttSchedule createSchedule(long start, long finish) {
      // The axis start is the real finish, so the two ends are passed to GanttSchedule swapped.
      return new GanttSchedule(finish, start);
    }

    @Override
    long fsBoundary(@NotNull ScheduledRanges ranges) {
      return WIDER_FINISH.apply(ranges, this);
    }

    @Override
    long ssBoundary(@NotNull ScheduledRanges ranges) {
      return TIGHTER_START.apply(ranges, this);
    }

    @Override
    long ffBoundary(@NotNull ScheduledRanges ranges) {
      return WIDER_FINISH.apply(ranges, this);
    }

    @Override
    long sfBoundary(@NotNull ScheduledRanges ranges) {
      return TIGHTER_START.apply(ranges, this);
    }

    @Override
    @NotNull
    Set<Node> fsDependencies(@NotNull Node node) {
      // Backward scheduling reads successor links; finish-to-start and start-to-finish keep their
      // type when viewed from the other end.
      return nodeDependencies(node.getFinishToStart(Direction.FORWARD));
    }

    @Override
    @NotNull
    Set<Node> ssDependencies(@NotNull Node node) {
      // Seen from the reversed side a task's start is its real finish, so start-to-start
      // dependencies come from finish-to-finish links, and the reverse for ffDependencies.
      return nodeDependencies(node.getFinishToFinish(Direction.FORWARD));
    }

    @Override
    @NotNull
    Set<Node> ffDependencies(@NotNull Node node) {
      return nodeDependencies(node.getStartToStart(Direction.FORWARD));
    }

    @Override
    @NotNull
    Set<Node> sfDependencies(@NotNull Node node) {
      return nodeDependencies(node.getStartToFinish(Direction.FORWARD));
    }

    @Override
    public Direction forward() {
      // Traversal here follows BACKWARD links, the opposite of STRAIGHT.
      return Direction.BACKWARD;
    }

    @Override
    public long minTimestamp() {
      // The earliest possible value on this axis; since later is min here, later(Long.MAX_VALUE,
      // 10) returns 10.
      return Long.MAX_VALUE;
    }
  };

  /**
   * True only when t1 is strictly later than t2. On STRAIGHT, isLater(7, 3) is true because later
   * gives 7, not 3; isLater(5, 5) and isLater(null, 3) are false; isLater(3, null) is true because
   * later gives 3, which differs from null.
   */
  boolean isLater(@Nullable Long t1, @Nullable Long t2) {
    return !Objects.equals(later(t1, t2), t2);
  }

  @NotNull
  public TimeAxis reverse() {
    return this == STRAIGHT ? REVERSED : STRAIGHT;
  }

  /**
   * Returns null only when both arguments are null; otherwise the non-null or later value.
   */
  @Contract("_, !null -> !null; !null, _ -> !null; null, null -> null")
  public abstract Long later(@Nullable Long t1, @Nullable Long t2);

  @Contract("_, !null -> !null; !null, _ -> !null; null, null -> null")
  @Nullable
  abstract Long earlier(@Nullable Long t1, @Nullable Long t2);

  @NotNull
  abstract ConstraintType constraint(@NotNull ConstraintType type);

  abstract long finish(@NotNull CalendarScheduler scheduler, long start, @NotNull Duration estimate);

  abstract long finish(@NotNull CalendarScheduler scheduler, @NotNull LocalDateTime start, @NotNull Duration estimate);

  abstract long start(@NotNull CalendarScheduler scheduler, long finish, @NotNull Duration estimate);

  abstract long adjustManualStart(@NotNull CalendarScheduler scheduler,
    @NotNull LocalDateTime manualStart, @Nullable LocalDateTime manualFinish, @NotNull Duration estimate);

  abstract long adjustManualFinish(@NotNull CalendarScheduler scheduler,
    @Nullable LocalDateTime manualStart, @NotNull LocalDateTime manualFinish, @NotNull Duration estimate);

  abstract long adjustStart(@NotNull CalendarScheduler scheduler, @NotNull Either<LocalDate, Long> projectConstraint);

  abstract long adjustFinish(@NotNull CalendarScheduler scheduler, long timestamp);

  abstract long adjustStartPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp);

  abstract long adjustFinishPlusPrecision(@NotNull CalendarScheduler scheduler, long timestamp);

  public abstract @NotNull Duration diff(@NotNull DurationMeasurer measurer, long t1, long t2);

  @NotNull
  abstract GanttSchedule createSchedule(long start, long finish);

  abstract long fsBoundary(@NotNull ScheduledRanges ranges);

  abstract long ssBoundary(@NotNull ScheduledRanges ranges);

  abstract long ffBoundary(@NotNull ScheduledRanges ranges);

  abstract long sfBoundary(@NotNull ScheduledRanges ranges);

  @NotNull
  abstract Set<Node> fsDependencies(@NotNull Node node);

  @NotNull
  abstract Set<Node> ssDependencies(@NotNull Node node);

  @NotNull
  abstract Set<Node> ffDependencies(@NotNull Node node);

  @NotNull
  abstract Set<Node> sfDependencies(@NotNull Node node);

  public abstract Direction forward();

  public abstract long minTimestamp();

  /**
   * Reads the start, passing the axis, from the schedule that getTighter picks.
   */
  private static final BiFunction<ScheduledRanges, TimeAxis, Long> TIGHTER_START =
    boundaryChooser(ScheduledRanges::getTighter, GanttSchedule::getStart);
  /**
   * Reads the finish, passing the axis, from the schedule that getWider picks.
   */
  private static final BiFunction<ScheduledRanges, TimeAxis, Long> WIDER_FINISH =
    boundaryChooser(ScheduledRanges::getWider, GanttSchedule::getFinish);

  @NotNull
  private static BiFunction<ScheduledRanges, TimeAxis, Long> boundaryChooser(
    @NotNull Function<ScheduledRanges, GanttSchedule> scheduleChooser,
    @NotNull BiFunction<GanttSchedule, TimeAxis, Long> timestampChooser)
  {
    // A null ranges or a null chosen schedule yields null instead of a timestamp.
    return (ranges, axis) -> {
      if(ranges == null) return null;
      GanttSchedule schedule = scheduleChooser.apply(ranges);
      if(schedule == null) return null;
      return timestampChooser.apply(schedule, axis);
    };
  }

  @Nullable
  private static Long getEither(@Nullable Long t1, @Nullable Long t2, @NotNull BiFunction<Long, Long, Long> operation) {
    // A null argument counts as absent, so the other value wins without comparing; earlier(null,
    // null) and later(null, null) return null.
    if(t1 == null) return t2;
    if(t2 == null) return t1;
    return operation.apply(t1, t2);
  }

  @NotNull
  private static Set<Node> nodeDependencies(Set<Pair<Node, LongSet>> dependencyData) {
    // Drops the LongSet attached to each link and keeps only the linked nodes; collecting to a set
    // merges duplicate nodes.
    return dependencyData.stream().map(Pair::getLeft).collect(Collectors.toSet());
  }
}

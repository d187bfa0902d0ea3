package com.almworks.structure.gantt;

import com.almworks.structure.gantt.graph.Direction;
import com.almworks.structure.gantt.scheduling.TimeAxis;
import com.almworks.structure.gantt.util.Either;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

/**
 * Where a schedule is anchored: the axis it is laid along and the project's edge on it, a date (the
 * project start) or a timestamp (the finish of the straight schedule, for the reversed one).
 */
public class SchedulingConstraint {
  @NotNull
  private final TimeAxis myAxis;
  /**
   * A calendar date for the start of a straight schedule, or epoch milliseconds for the finish
   * that a reversed schedule ends at.
   */
  @NotNull
  private final Either<LocalDate, Long> myDate;

  public SchedulingConstraint(@NotNull TimeAxis axis, @NotNull Either<LocalDate, Long> date) {
    myAxis = axis;
    myDate = date;
  }

  @NotNull
  public TimeAxis getAxis() {
    return myAxis;
  }

  @NotNull
  public Either<LocalDate, Long> getDate() {
    return myDate;
  }

  /** Forward from the project start on the straight axis, backward from the project finish on the reversed one. */
  @NotNull
  public Direction getSchedulingDirection() {
    // Any axis other than STRAIGHT gives BACKWARD, so a new axis value would schedule backward.
    return myAxis == TimeAxis.STRAIGHT ? Direction.FORWARD : Direction.BACKWARD;
  }

  @Override
  public String toString() {
    return myAxis + " " + myDate;
  }
}

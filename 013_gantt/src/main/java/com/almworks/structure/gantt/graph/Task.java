/*
 * Holds the scheduling inputs of a task bar (estimate, optional fixed duration, manual start and
 * finish, resolution date, story points, capacity and sprint data) on top of the common node
 * state. Every value is set once in the constructor and returned unchanged by its getter, with no
 * validation or defaulting.
 */
package com.almworks.structure.gantt.graph;

import com.almworks.structure.gantt.BarType;
import com.almworks.structure.gantt.GanttConstraint;
import com.almworks.structure.gantt.storage.id.GanttId;

import java.time.Duration;
import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Task extends Node {
  private final Duration myFixedDuration;
  private final LocalDateTime myManualStart;
  private final LocalDateTime myManualFinish;
  private final LocalDateTime myResolutionDate;

  private final Duration myEstimate;
  private final Double myStoryPoints;
  private final Double myMaxCapacity;
  private final Long mySprintId;
  private final Long myRapidViewId;
  private final boolean myUseSprint;
  /**
   * Record whether the estimate came from a default or from a time-tracking value; they are stored
   * as passed and never checked against myEstimate.
   */
  private final boolean myDefaultEstimateUsed;
  private final boolean myTimeTrackingValueUsed;

  /**
   * The bar type is always TASK. Nullable arguments are stored as null rather than replaced by
   * defaults, so callers of the getters must handle null for every value except the estimate,
   * which is annotated non-null.
   */
  public Task(long rowId, @NotNull GanttId identity, @Nullable GanttConstraint constraint, @NotNull Duration estimate, @Nullable Duration fixedDuration, @Nullable Double progress, @Nullable LocalDateTime manualStart, @Nullable LocalDateTime manualFinish, LocalDateTime resolutionDate, boolean available, @Nullable Double storyPoints, @Nullable Double maxCapacity, boolean autoSchedule, boolean defaultEstimateUsed, @Nullable Object security, @Nullable Long sprintId, @Nullable Long rapidViewId, boolean resolved, boolean useSprint, boolean timeTrackingValueUsed, @Nullable Long parentId, int connectedSubtasksCount) {
    super(rowId, identity, constraint, available, resolved, progress, BarType.TASK, autoSchedule, security, parentId, connectedSubtasksCount);
    myEstimate = estimate;
    myFixedDuration = fixedDuration;
    myManualStart = manualStart;
    myManualFinish = manualFinish;
    myResolutionDate = resolutionDate;
    myStoryPoints = storyPoints;
    myMaxCapacity = maxCapacity;
    mySprintId = sprintId;
    myRapidViewId = rapidViewId;
    myUseSprint = useSprint;
    myDefaultEstimateUsed = defaultEstimateUsed;
    myTimeTrackingValueUsed = timeTrackingValueUsed;
  }

  @NotNull
  public Duration getEstimate() {
    return myEstimate;
  }

  @Nullable
  public Duration getFixedDuration() {
    return myFixedDuration;
  }

  @Nullable
  public LocalDateTime getManualStart() {
    return myManualStart;
  }

  @Nullable
  public LocalDateTime getManualFinish() {
    return myManualFinish;
  }

  /**
   * Carries no nullability annotation and is stored as passed, so callers should not assume it is
   * set.
   */
  public LocalDateTime getResolutionDate() {
    return myResolutionDate;
  }

  @Nullable
  public Double getStoryPoints() {
    return myStoryPoints;
  }

  @Nullable
  public Double getMaxCapacity() {
    return myMaxCapacity;
  }

  @Nullable
  public Long getSprintId() {
    return mySprintId;
  }

  @Nullable
  public Long getRapidViewId() {
    return myRapidViewId;
  }

  public boolean isSprintUsed() {
    return myUseSprint;
  }

  public boolean isDefaultEstimateUsed() {
    return myDefaultEstimateUsed;
  }

  public boolean isTimeTrackingValueUsed() {
    return myTimeTrackingValueUsed;
  }
}

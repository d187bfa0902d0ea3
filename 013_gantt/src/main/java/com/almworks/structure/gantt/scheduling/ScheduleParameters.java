package com.almworks.structure.gantt.scheduling;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable set of inputs for scheduling one node: manual dates, dependency-derived dates,
 * earliest dates, no-earlier/no-later limits and a leveling delay. Only the two earliest values
 * are required to be non-null; each other value is null when that input is absent.
 */
class ScheduleParameters {
  @Nullable
  private final Long myManualStart;
  @Nullable
  private final Long myManualFinish;
  @Nullable
  private final Long myStartByDependencies;
  @NotNull
  private final Long myEarliestStart;
  @Nullable
  private final Long myFinishByDependencies;
  @NotNull
  private final Long myEarliestFinish;

  @Nullable
  private final Long myStartNoEarlier;
  @Nullable
  private final Long myStartNoLater;
  @Nullable
  private final Long myFinishNoEarlier;
  @Nullable
  private final Long myFinishNoLater;

  @Nullable
  private final Long myLevelingDelay;


  /**
   * Argument order matters: several adjacent parameters share the type Long, so a swap compiles
   * but mixes up starts, finishes and limits.
   */
  ScheduleParameters(@Nullable Long manualStart, @Nullable Long manualFinish, @Nullable Long startByDependencies,
                     @NotNull Long earliestStart, @Nullable Long finishByDependencies, @NotNull Long earliestFinish,
                     @Nullable Long startNoEarlier, @Nullable Long startNoLater, @Nullable Long finishNoEarlier,
                     @Nullable Long finishNoLater, @Nullable Long levelingDelay) {
    myManualStart = manualStart;
    myManualFinish = manualFinish;
    myStartByDependencies = startByDependencies;
    myEarliestStart = earliestStart;
    myFinishByDependencies = finishByDependencies;
    myEarliestFinish = earliestFinish;
    myStartNoEarlier = startNoEarlier;
    myStartNoLater = startNoLater;
    myFinishNoEarlier = finishNoEarlier;
    myFinishNoLater = finishNoLater;
    myLevelingDelay = levelingDelay;
  }

  /**
   * Fixed start of the node corresponds to what user has set manually
   */
  @Nullable
  Long getManualStart() {
    return myManualStart;
  }

  /**
   * Fixed finish of the node corresponds to what user has set manually
   */
  @Nullable
  Long getManualFinish() {
    return myManualFinish;
  }

  /**
   * Always non-null unlike others
   * @return earliest possible start, never null
   */
  @NotNull
  Long getEarliestStart() {
    return myEarliestStart;
  }

  /**
   * Always non-null unlike others
   * @return earliest possible finish, never null
   */
  @NotNull
  Long getEarliestFinish() {
    return myEarliestFinish;
  }

  @Nullable
  Long getStartNoEarlier() {
    return myStartNoEarlier;
  }

  @Nullable
  Long getStartNoLater() {
    return myStartNoLater;
  }

  @Nullable
  Long getFinishNoEarlier() {
    return myFinishNoEarlier;
  }

  @Nullable
  Long getFinishNoLater() {
    return myFinishNoLater;
  }

  /**
   * @return earliest possible start based on the incoming dependencies
   */
  @Nullable
  Long getStartByDependencies() {
    return myStartByDependencies;
  }

  /**
   * @return earliest possible finish based on the incoming dependencies
   */
  @Nullable
  Long getFinishByDependencies() {
    return myFinishByDependencies;
  }

  /**
   * Null when no leveling delay applies to the node.
   */
  @Nullable
  Long getLevelingDelay() {
    return myLevelingDelay;
  }
}

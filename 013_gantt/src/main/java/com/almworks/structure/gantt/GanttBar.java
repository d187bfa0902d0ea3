package com.almworks.structure.gantt;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.structure.gantt.scheduling.SchedulingConflict;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One bar of a scheduled chart: its row, type, scheduled span (epoch millis), how the span was
 * obtained (manual dates, sprint, resolution, fixed duration), slacks, resources and conflicts.
 * Immutable; {@link GanttBarBuilder} holds the same values in the same order.
 */
public class GanttBar {
  private final BarType myBarType;
  private final long myRowId;
  /**
   * Start and finish are epoch millis.
   */
  private final long myStartTimestamp;
  private final long myFinishTimestamp;
  private final boolean myManualStart;
  private final boolean myManualFinish;
  private final boolean myMilestone;
  private final boolean myResolutionOnly;
  private final boolean myChangeableType;
  private final boolean myInBacklog;
  private final long myEstimate;
  private final long myDuration;
  /**
   * Null unless the bar keeps a fixed duration; isFixedDuration tests exactly this.
   */
  private final Long myFixedDuration;
  private final double myProgress;
  private final long myFreeSlack;
  private final long myTotalSlack;
  private final long myDependentSlack;
  private final Double myMaxCapacity;
  private final Long myLevelingDelay;
  private final Set<SchedulingConflict> mySchedulingConflicts;
  private final Double myStoryPoints;
  private final LongSet myGroupRows;
  private final Map<ItemIdentity, Integer> myResourceAssignment;
  private final Object mySecurity;
  private final boolean myResourceError;
  private final boolean myAutoScheduled;
  private final boolean myDefaultEstimateUsed;
  private final int mySliceIndex;
  private final boolean mySprintUsed;
  private final long mySprintId;
  private final long myRapidViewId;
  private final boolean myResolved;
  private final boolean myTimeTrackingValueUsed;
  private final boolean myMilestoneAtSameDayStart;
  private final Long myParentId;
  private final int myConnectedSubtasksCount;
  private final long mySandboxFlags;

  /**
   * Parameters follow field order. Many neighbours share a type (long, boolean), so swapped
   * arguments still compile.
   */
  public GanttBar(
    @Nullable BarType barType,
    long rowId,
    long startTimestamp,
    long finishTimestamp,
    boolean hasManualStart,
    boolean hasManualFinish,
    boolean hasMilestone,
    boolean hasResolutionOnly,
    boolean hasChangeableType,
    boolean isInBacklog,
    long estimate,
    long duration,
    @Nullable Long fixedDuration,
    double progress,
    long freeSlack,
    long totalSlack,
    long dependentSlack,
    @Nullable Double maxCapacity,
    @Nullable Long levelingDelay,
    @Nullable Set<SchedulingConflict> schedulingConflicts,
    @Nullable Double storyPoints,
    @Nullable LongSet groupRows,
    @Nullable Map<ItemIdentity, Integer> resourceAssignment,
    @Nullable Object security,
    boolean hasResourceError,
    boolean isAutoScheduled,
    boolean isDefaultEstimateUsed,
    int sliceIndex,
    boolean isSprintUsed,
    long sprintId,
    long rapidViewId,
    boolean resolved,
    boolean isTimeTrackingValueUsed,
    boolean isMilestoneAtSameDayStart,
    @Nullable Long parentId,
    int connectedSubtasksCount,
    long sandboxFlags)
  {
    // A null bar type is stored as is.
    myBarType = barType;
    myRowId = rowId;
    myStartTimestamp = startTimestamp;
    myFinishTimestamp = finishTimestamp;
    myManualStart = hasManualStart;
    myManualFinish = hasManualFinish;
    myMilestone = hasMilestone;
    myResolutionOnly = hasResolutionOnly;
    myChangeableType = hasChangeableType;
    myInBacklog = isInBacklog;
    myEstimate = estimate;
    myDuration = duration;
    myFixedDuration = fixedDuration;
    myProgress = progress;
    myFreeSlack = freeSlack;
    myTotalSlack = totalSlack;
    myDependentSlack = dependentSlack;
    myMaxCapacity = maxCapacity;
    myLevelingDelay = levelingDelay;
    // A null set becomes the shared empty set, so the getter never returns null. A non-null set is
    // stored as given.
    mySchedulingConflicts = schedulingConflicts == null ? Collections.emptySet() : schedulingConflicts;
    myStoryPoints = storyPoints;
    // Unlike conflicts and assignment, a null groupRows stays null.
    myGroupRows = groupRows;
    // A null map becomes an empty map; a non-null one is stored as given.
    myResourceAssignment = resourceAssignment == null ? Collections.emptyMap() : resourceAssignment;
    mySecurity = security;
    myResourceError = hasResourceError;
    myAutoScheduled = isAutoScheduled;
    myDefaultEstimateUsed = isDefaultEstimateUsed;
    mySliceIndex = sliceIndex;
    mySprintUsed = isSprintUsed;
    mySprintId = sprintId;
    myRapidViewId = rapidViewId;
    myResolved = resolved;
    myTimeTrackingValueUsed = isTimeTrackingValueUsed;
    myMilestoneAtSameDayStart = isMilestoneAtSameDayStart;
    myParentId = parentId;
    myConnectedSubtasksCount = connectedSubtasksCount;
    mySandboxFlags = sandboxFlags;
  }

  public BarType getBarType() {
    return myBarType;
  }

  public long getRowId() {
    return myRowId;
  }

  public long getStartTimestamp() {
    return myStartTimestamp;
  }

  public long getFinishTimestamp() {
    return myFinishTimestamp;
  }

  public boolean hasManualStart() {
    return myManualStart;
  }

  public boolean hasManualFinish() {
    return myManualFinish;
  }

  public boolean hasMilestone() {
    return myMilestone;
  }

  public boolean hasResolutionOnly() {
    return myResolutionOnly;
  }

  public boolean hasChangeableType() {
    return myChangeableType;
  }

  public boolean isInBacklog() {
    return myInBacklog;
  }

  public long getEstimate() {
    return myEstimate;
  }

  public long getDuration() {
    return myDuration;
  }

  @Nullable
  public Long getFixedDuration() {
    return myFixedDuration;
  }

  public double getProgress() {
    return myProgress;
  }

  public long getFreeSlack() {
    return myFreeSlack;
  }

  public long getTotalSlack() {
    return myTotalSlack;
  }

  public long getDependentSlack() {
    return myDependentSlack;
  }

  @Nullable
  public Double getMaxCapacity() {
    return myMaxCapacity;
  }

  @Nullable
  public Long getLevelingDelay() {
    return myLevelingDelay;
  }

  public Set<SchedulingConflict> getSchedulingConflicts() {
    return mySchedulingConflicts;
  }

  @Nullable
  public Double getStoryPoints() {
    return myStoryPoints;
  }

  /**
   * May return null when the bar was built without group rows.
   */
  public LongSet getGroupRows() {
    return myGroupRows;
  }

  public Map<ItemIdentity, Integer> getResourceAssignment() {
    return myResourceAssignment;
  }

  @Nullable
  public Object getSecurity() {
    return mySecurity;
  }

  public boolean hasResourceError() {
    return myResourceError;
  }

  public boolean isAutoScheduled() {
    return myAutoScheduled;
  }

  public boolean isDefaultEstimateUsed() {
    return myDefaultEstimateUsed;
  }

  public int getSliceIndex() {
    return mySliceIndex;
  }

  public boolean isSprintUsed() {
    return mySprintUsed;
  }

  public long getSprintId() {
    return mySprintId;
  }

  public long getRapidViewId() {
    return myRapidViewId;
  }

  public boolean getResolved() {
    return myResolved;
  }

  public boolean isTimeTrackingValueUsed() {
    return myTimeTrackingValueUsed;
  }

  public boolean isMilestoneAtSameDayStart() {
    return myMilestoneAtSameDayStart;
  }

  @Nullable
  public Long getParentId() {
    return myParentId;
  }

  public int getConnectedSubtasksCount() {
    return myConnectedSubtasksCount;
  }

  public long getSandboxFlags() {
    return mySandboxFlags;
  }

  /**
   * A fixed duration of 0 still counts, since only null means none.
   */
  public boolean isFixedDuration() {
    return myFixedDuration != null;
  }

  /**
   * A milestone whose date is set by hand.
   */
  public boolean hasManualMilestone() {
    // Both are required. A bar with the milestone flag but another type gives false, and so does a
    // MILESTONE without it.
    return myBarType == BarType.MILESTONE && myMilestone;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GanttBar that = (GanttBar) o;
    // Every field takes part. Progress is compared with ==, so NaN never equals itself, and 0.0
    // equals -0.0.
    return Objects.equals(myBarType, that.myBarType) &&
      myRowId == that.myRowId &&
      myStartTimestamp == that.myStartTimestamp &&
      myFinishTimestamp == that.myFinishTimestamp &&
      myManualStart == that.myManualStart &&
      myManualFinish == that.myManualFinish &&
      myMilestone == that.myMilestone &&
      myResolutionOnly == that.myResolutionOnly &&
      myChangeableType == that.myChangeableType &&
      myInBacklog == that.myInBacklog &&
      myEstimate == that.myEstimate &&
      myDuration == that.myDuration &&
      Objects.equals(myFixedDuration, that.myFixedDuration) &&
      myProgress == that.myProgress &&
      myFreeSlack == that.myFreeSlack &&
      myTotalSlack == that.myTotalSlack &&
      myDependentSlack == that.myDependentSlack &&
      Objects.equals(myMaxCapacity, that.myMaxCapacity) &&
      Objects.equals(myLevelingDelay, that.myLevelingDelay) &&
      Objects.equals(mySchedulingConflicts, that.mySchedulingConflicts) &&
      Objects.equals(myStoryPoints, that.myStoryPoints) &&
      Objects.equals(myGroupRows, that.myGroupRows) &&
      Objects.equals(myResourceAssignment, that.myResourceAssignment) &&
      Objects.equals(mySecurity, that.mySecurity) &&
      myResourceError == that.myResourceError &&
      myAutoScheduled == that.myAutoScheduled &&
      myDefaultEstimateUsed == that.myDefaultEstimateUsed &&
      mySliceIndex == that.mySliceIndex &&
      mySprintUsed == that.mySprintUsed &&
      mySprintId == that.mySprintId &&
      myRapidViewId == that.myRapidViewId &&
      myResolved == that.myResolved &&
      myTimeTrackingValueUsed == that.myTimeTrackingValueUsed &&
      myMilestoneAtSameDayStart == that.myMilestoneAtSameDayStart &&
      Objects.equals(myParentId, that.myParentId) &&
      myConnectedSubtasksCount == that.myConnectedSubtasksCount &&
      mySandboxFlags == that.mySandboxFlags;
  }

  @Override
  public int hashCode() {
    // The hash covers only fields that equals also compares, so equal bars hash alike. Bars
    // differing only in other fields share a hash.
    return Objects.hash(myBarType, myRowId, myStartTimestamp, myFinishTimestamp, myEstimate, myDuration, myProgress, myResourceAssignment);
  }

  @Override
  public String toString() {
    // Only type, row and span are shown. Equal strings do not imply equal bars.
    return "GanttBar{" + myBarType + " row " + myRowId + " [" + myStartTimestamp + ", " + myFinishTimestamp + "]}";
  }
}
